/*
 * Creates demo contacts in the Android Contacts Provider from in-memory Person records, and
 * removes them again. A Person holds a display name, an optional group title, a starred flag and a
 * list of PersonInfo detail rows. Each PersonInfo turns a type label into a provider type
 * constant. insertRawContacts turns every Person into one batch of ContentProviderOperations and
 * applies it once. In that batch, later operations refer to earlier raw contact and group inserts
 * by their batch position. The delete and recover methods choose rows by the demo account columns.
 * getGroupId finds a live group by title and revives a deleted one before returning its id.
 */
package com.motorola.demomode;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsUtil
{
    /**
     * One contact to insert: name drives the raw contact and structured name rows, group_name the
     * membership row, and array the extra Data rows.
     */
    public  static class Person {
        String group_name;
        String name;
        /**
         * Kept as 0 or 1 because it is written straight into RawContacts.STARRED.
         */
        int isFav;
        /**
         * Detail rows in the order added; insertRawContacts queues one Data insert per entry,
         * after the person's name and group rows.
         */
        ArrayList<PersonInfo> array;

        public Person(String contact_name, String group, boolean star) {
            group_name = group;
            name = contact_name;
            isFav=(star==true)? 1: 0;
            array = new ArrayList<PersonInfo>();
        }

        public void addInfo(PersonInfo i) {
            array.add(i);
        }

        public ArrayList<PersonInfo> getPersonInfo() {
            return array;
        }
    }

    /**
     * One Data row: data1 holds the main value, data2 the provider type constant, data3 a custom
     * label, and data4 is set only by setOrganizationInfo, for the title; mime picks the row kind.
     */
    public  static class PersonInfo
    {
        public String mime;
        public String data1, data3, data4;
        public int data2;

        public void setEmailInfo(String emailAddress, String type){
            // The label is lower-cased before lookup, so "Work" maps to Email.TYPE_WORK with an
            // empty label, while "gym" misses and becomes TYPE_CUSTOM with data3 = "gym" in its
            // given case; a null type throws NullPointerException here.
            Integer iType = (Integer) emailTypeMap.get(type.toLowerCase());
            if(iType!=null)
            {
                data2=iType.intValue();
                // An empty label makes buildInsert skip DATA3 entirely, so known types store no
                // label.
                data3="";
            }
            else
            {
                data2=Email.TYPE_CUSTOM;
                data3=type;
            }
            data1=emailAddress;
            mime=Email.CONTENT_ITEM_TYPE;
        }

        public void setPhoneInfo(String PhoneNumber, String type){
            // Same mapping as email: home, work, mobile and other hit the map; any other label is
            // kept as a custom phone type.
            Integer iType = (Integer) phoneTypeMap.get(type.toLowerCase());
            if(iType!=null)
            {
                data2=iType.intValue();
                data3="";
            }
            else
            {
                data2=Phone.TYPE_CUSTOM;
                data3=type;
            }
            data1=PhoneNumber;
            mime=Phone.CONTENT_ITEM_TYPE;
        }

        /**
         * start_date is stored as given in data1; only anniversary, birthday and other are known
         * types.
         */
        public void setEventInfo(String start_date, String type){
            Integer iType = (Integer) eventTypeMap.get(type.toLowerCase());
            if(iType!=null)
            {
                data2=iType.intValue();
                data3="";
            }
            else
            {
                data2=Event.TYPE_CUSTOM;
                data3=type;
            }
            data1=start_date;
            mime=Event.CONTENT_ITEM_TYPE;
        }

        public void setOrganizationInfo(String company, String title, String type){
            // Only work and other are mapped for organizations, so a label such as "school"
            // becomes a custom type.
            Integer iType = (Integer) organizationTypeMap.get(type.toLowerCase());
            if(iType!=null)
            {
                data2=iType.intValue();
                data3="";
            }
            else
            {
                data2=Organization.TYPE_CUSTOM;
                data3=type;
            }
            data1=company;
            // The title goes in DATA4, which no other setter fills; buildInsert writes it only
            // when non-empty.
            data4=title;
            mime=Organization.CONTENT_ITEM_TYPE;
        }


        /**
         * The whole address is stored as one string in data1.
         */
        public void setStructuredPostalInfo(String adddress, String type){
            Integer iType = (Integer) structuredPostalTypeMap.get(type.toLowerCase());
            if(iType!=null)
            {
                data2=iType.intValue();
                data3="";
            }
            else
            {
                data2=StructuredPostal.TYPE_CUSTOM;
                data3=type;
            }
            data1=adddress;
            mime=StructuredPostal.CONTENT_ITEM_TYPE;
        }

        /**
         * rawcontact_id is a position in the operation batch, not a row id: withValueBackReference
         * makes the provider replace it with the id produced by the operation at that position. If
         * no setter was called, data1 and mime are null and data2 is 0.
         */
        public ContentProviderOperation buildInsert(int rawcontact_id) {
            Builder item;
            item = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            item.withValueBackReference(Data.RAW_CONTACT_ID, rawcontact_id);
            item.withValue(Data.DATA1, data1);
            item.withValue(Data.DATA2, data2);
            // Empty data3 or data4 is left out, so the column is not written at all instead of
            // holding an empty string.
            if(StringUtils.isNotEmpty(data3)){
                item.withValue(Data.DATA3, data3);
            }
            if(StringUtils.isNotEmpty(data4)){
                item.withValue(Data.DATA4, data4);
            }
            item.withValue(Data.MIMETYPE, mime);
            return item.build();
        }

        /**
         * Shared lookup tables, filled once when the class loads; their keys are all lower case to
         * match the toLowerCase lookups in the setters.
         */
        public static final PhoneTypeMap phoneTypeMap=new PhoneTypeMap();
        public static final EmailTypeMap emailTypeMap=new EmailTypeMap();
        public static final OrganizationTypeMap organizationTypeMap=new OrganizationTypeMap();
        public static final EventTypeMap eventTypeMap=new EventTypeMap();
        public static final StructuredPostalTypeMap structuredPostalTypeMap=new StructuredPostalTypeMap();

        /**
         * A raw HashMap from label to boxed Integer constant, which is why the setters cast the
         * result of get to Integer.
         */
        public static class PhoneTypeMap extends HashMap{
            public PhoneTypeMap() {
                put("home",Phone.TYPE_HOME);
                put("work",Phone.TYPE_WORK);
                put("mobile",Phone.TYPE_MOBILE);
                put("other",Phone.TYPE_OTHER);
            }
        }

        public static class EmailTypeMap extends HashMap{
            public EmailTypeMap() {
                put("home",Email.TYPE_HOME);
                put("work",Email.TYPE_WORK);
                put("mobile",Email.TYPE_MOBILE);
                put("other",Email.TYPE_OTHER);
            }
        }

        public static class OrganizationTypeMap extends HashMap{
            public OrganizationTypeMap() {
                put("work",Organization.TYPE_WORK);
                put("other",Organization.TYPE_OTHER);
            }
        }

        public static class EventTypeMap extends HashMap{
            public EventTypeMap() {
                put("anniversary",Event.TYPE_ANNIVERSARY);
                put("birthday",Event.TYPE_BIRTHDAY);
                put("other",Event.TYPE_OTHER);
            }
        }

        public static class StructuredPostalTypeMap extends HashMap{
            public StructuredPostalTypeMap() {
                put("home",StructuredPostal.TYPE_HOME);
                put("work",StructuredPostal.TYPE_WORK);
                put("other",StructuredPostal.TYPE_OTHER);
            }
        }

    }

    /**
     * These nulls are written into the account columns of every raw contact and group inserted
     * here, and decide which selection branch the delete, recover and lookup methods take.
     */
    private static final String demoAccountName = null;
    private static final String demoAccountType = null;
    // Demo contacts group dataset always null
    private static final String demoGroupDataSet = null;

    /**
    * insert different contacts into Contacts Provider
    */
    public static boolean insertRawContacts(Context context, Person[] person_array){
        // Becomes false only when applyBatch throws one of the two caught exceptions.
        boolean result = true;
        final ArrayList<ContentProviderOperation> operationList =
                new ArrayList<ContentProviderOperation>();
        // Always equals operationList.size(), because each add is followed by an increment, so it
        // is the batch position the next operation will take. Every back reference below depends
        // on this.
        int total_opt_count = 0;
        // Batch position of the current person's raw contact insert; the name, membership and
        // detail rows all point back to it.
        int cur_rawcontact_opt = 0;
        // batch position of each group insert queued in this call, by title
        final HashMap<String, Integer> queuedGroups = new HashMap<String, Integer>();
        for (int i = 0; i < person_array.length; i++){
            ContactsUtil.Person p = person_array[i];
            ContentProviderOperation.Builder builder;
            // RawContacts CP insert based on contact Object member name
            if(StringUtils.isNotEmpty(p.name)){
                // Example: person "Ann" in new group "Friends" with one phone gives op 0 raw
                // contact, op 1 name, op 2 group insert, op 3 membership (refs 0 and 2), op 4
                // phone (ref 0).
                cur_rawcontact_opt = total_opt_count;
                builder = ContentProviderOperation
                        .newInsert(RawContacts.CONTENT_URI);
                // Each raw contact is created with VERSION 1 and the demo account columns.
                builder.withValue(RawContacts.VERSION,1);
                builder.withValue(RawContacts.ACCOUNT_NAME, demoAccountName);
                builder.withValue(RawContacts.ACCOUNT_TYPE, demoAccountType);
                builder.withValue(RawContacts.DATA_SET, demoGroupDataSet);
                builder.withValue(RawContacts.STARRED,p.isFav);
                operationList.add(builder.build());
                total_opt_count++;
           }

            //Data CP insert based on contact Object member name
           if(StringUtils.isNotEmpty(p.name)){
               builder = ContentProviderOperation
                        .newInsert(Data.CONTENT_URI);
               // Links the name row to the raw contact queued just above, by its position in the
               // batch.
               builder.withValueBackReference(Data.RAW_CONTACT_ID,
                        cur_rawcontact_opt);
               builder.withValue(StructuredName.DISPLAY_NAME, p.name);
               builder.withValue(Data.MIMETYPE,
                      StructuredName.CONTENT_ITEM_TYPE);
               operationList.add(builder.build());
               total_opt_count++;
            }

           if(StringUtils.isNotEmpty(p.group_name)){
               // This lookup sees only groups already stored in the provider; groups queued earlier
               // in this batch are found in queuedGroups. It may revive a deleted group right
               // away, outside the batch.
               Integer groupid = ContactsUtil.getGroupId(context, p.group_name, -1);
               // The check on queuedGroups queues a given title at most once per call. In the
               // example, a later person "Bob" in "Friends" still gets null from getGroupId
               // because the batch is not applied yet. So only his membership is added, referring
               // to position 2.
               if(groupid==null && !queuedGroups.containsKey(p.group_name)){
                   // Recorded before the add, so the stored value is exactly the position the
                   // group insert takes.
                   queuedGroups.put(p.group_name, total_opt_count);
                   builder = ContentProviderOperation
                        .newInsert(Groups.CONTENT_URI);
                   builder.withValue(Groups.ACCOUNT_NAME, demoAccountName);
                   builder.withValue(Groups.ACCOUNT_TYPE, demoAccountType);
                   builder.withValue(Groups.DATA_SET, demoGroupDataSet);
                   builder.withValue(Groups.TITLE, p.group_name);
                   // New groups are made visible so their members show up when the group is
                   // listed.
                   builder.withValue(Groups.GROUP_VISIBLE, "1");
                   operationList.add(builder.build());
                   total_opt_count++;
                }

                // The membership row is queued for every non-empty group title, whether the group
                // already exists or is new in this batch.
                builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID,
                       cur_rawcontact_opt);
                if(groupid==null){
                    // The group insert is queued in this batch, at the position kept for its title.
                    builder.withValueBackReference(GroupMembership.GROUP_ROW_ID,
                            queuedGroups.get(p.group_name));
                }else{
                    // A group already in the provider is referred to by its real row id, not by a
                    // back reference.
                    builder.withValue(GroupMembership.GROUP_ROW_ID,groupid.intValue());
                }
                builder.withValue(Data.MIMETYPE,
                GroupMembership.CONTENT_ITEM_TYPE);
                operationList.add(builder.build());
                total_opt_count++;
            }
          // insert other information of the contact
            ArrayList<PersonInfo> piArray = p.getPersonInfo();
            // Detail rows come after the name and group rows and all point back to the same raw
            // contact position.
            for(int index = 0; index < piArray.size(); index++) {
                PersonInfo pi=piArray.get(index);
                operationList.add(pi.buildInsert(cur_rawcontact_opt));
                total_opt_count++;
            }
        }

        // All persons go to the provider in one applyBatch call, so back references can cross
        // persons, as with a shared new group.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    operationList);
        } catch (RemoteException | OperationApplicationException e) {
            result = false;
        }
        operationList.clear();
        return result;
    }

    /**
     * The selection does not depend on person_array: every raw contact matching the demo account
     * columns is deleted.
     */
    public static boolean deleteRawContacts(Context context, Person[] person_array){
        boolean result = true;
        String selection;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A named account is matched with bound parameters. Otherwise IS NULL is used, because an
        // SQL "= ?" comparison never matches a NULL column.
        if (!StringUtils.isEmpty(demoAccountName) && !StringUtils.isEmpty(demoAccountType)) {
            selection = RawContacts.ACCOUNT_NAME + " = ? and "
                    + RawContacts.ACCOUNT_TYPE + " = ? and "
                    + RawContacts.DATA_SET + " is NULL ";
            String[] selectionArgs = new String[] {demoAccountName, demoAccountType};
            ops.add(ContentProviderOperation
                    .newDelete(RawContacts.CONTENT_URI)
                    .withSelection(selection, selectionArgs).build());
        } else {
            selection = RawContacts.ACCOUNT_NAME + " is NULL and "
                    + RawContacts.ACCOUNT_TYPE + " is NULL and "
                    + RawContacts.DATA_SET + " is NULL ";
            ops.add(ContentProviderOperation
                    .newDelete(RawContacts.CONTENT_URI)
                    .withSelection(selection, null).build());
        }

        try {
            context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            // The caller learns of a failed delete only through this false result.
            result = false;
        }

        return result;
    }

    /**
     * Deletes every group matching the demo account columns, whatever person_array holds. Failures
     * are swallowed, so the caller gets no signal.
     */
    public static void deleteGroup(Context context, Person[] person_array){
        String selection;
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (!StringUtils.isEmpty(demoAccountName) && !StringUtils.isEmpty(demoAccountType)) {
            selection = Groups.ACCOUNT_NAME + " = ? AND "
                    + Groups.ACCOUNT_TYPE + " = ? AND "
                    + Groups.DATA_SET + " is NULL ";
            ops.add(ContentProviderOperation.newDelete(Groups.CONTENT_URI)
                    .withSelection(selection,
                            new String[] {
                                    demoAccountName, demoAccountType
                            }).build());
        } else {
            selection = Groups.ACCOUNT_NAME + " is NULL AND "
                    + Groups.ACCOUNT_TYPE + " is NULL AND "
                    + Groups.DATA_SET + " is NULL ";
            ops.add(ContentProviderOperation
                    .newDelete(Groups.CONTENT_URI)
                    .withSelection(selection, null).build());
        }

        try {
            context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
        }
    }

    /**
     * Revives groups with the given title that are flagged DELETED = 1 by setting DELETED to 0 and
     * GROUP_VISIBLE to 1. Rows with a matching title that are already live are not changed.
     */
    public static void recoverGroup(Context context, String group_name){
        String selection ;

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (!StringUtils.isEmpty(demoAccountName) && !StringUtils.isEmpty(demoAccountType)) {
            selection = Groups.ACCOUNT_NAME + " = ? AND "
                    + Groups.ACCOUNT_TYPE + " = ? AND "
                    + Groups.DATA_SET + " is NULL "
                    + " AND " + Groups.DELETED + " = ? "
                    + "  AND " + Groups.TITLE + " = ? ";
            ops.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
                    .withSelection(
                            selection,
                            new String[] {
                                    demoAccountName, demoAccountType,"1", group_name }).withValue(Groups.DELETED, "0").withValue(
                                    Groups.GROUP_VISIBLE, "1")
                    .build());
        } else {
            selection = Groups.ACCOUNT_NAME + " is NULL AND "
                    + Groups.ACCOUNT_TYPE + " is NULL AND "
                    + Groups.DATA_SET + " is NULL "
                    + " AND " + Groups.DELETED + " = ? "
                    + "  AND " + Groups.TITLE + " = ? ";
            ops.add(ContentProviderOperation.newUpdate(Groups.CONTENT_URI)
                    .withSelection(
                            selection,
                            new String[] {
                                    "1", group_name }).withValue(Groups.DELETED, "0")
                    .withValue(Groups.GROUP_VISIBLE, "1").build());
        }

        // Errors are swallowed here too, so callers must query again to learn whether the group
        // came back.
        try {
            context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
        }
    }

    /**
     * deleted is the string "0" or "1", compared with the DELETED column. Returns the _ID of the
     * first matching row, or null when nothing matches or the query gives no cursor. With several
     * matching groups and no sort order, which row comes first is up to the provider.
     */
    public static Integer getRawGroupId(Context context,String group_name,String deleted){
        String selection ;
        Integer id = null;
        String[] projection = new String[] {
                Groups._ID, Groups.TITLE, Groups.DATA_SET
        };
        Cursor cursor;
        if (!StringUtils.isEmpty(demoAccountName) && !StringUtils.isEmpty(demoAccountType)) {
            selection = Groups.TITLE + "= ? AND " + Groups.ACCOUNT_NAME
                    + " = ? AND " + Groups.ACCOUNT_TYPE + " = ? AND "
                    + Groups.DATA_SET + " is NULL AND "
                    + Groups.DELETED + " = ? ";
            cursor = context.getContentResolver().query(Groups.CONTENT_URI, projection,
                    selection,
                    new String[] {
                            group_name, demoAccountName,
                            demoAccountType, deleted
                    },
                    null);
        } else {
            selection = Groups.TITLE + "= ? AND " + Groups.ACCOUNT_NAME
                    + " is NULL AND " + Groups.ACCOUNT_TYPE + " is NULL AND "
                    + Groups.DATA_SET + " is NULL AND "
                    + Groups.DELETED + " = ? ";
            cursor = context.getContentResolver().query(Groups.CONTENT_URI, projection,
                    selection,
                    new String[] {
                            group_name, deleted
                    },
                    null);
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // _ID is in the projection, so getColumnIndex finds it.
                    id = cursor.getInt(cursor.getColumnIndex(Groups._ID));
                }
            }
            // The cursor is closed whether or not a row was read.
            cursor.close();
        }

        return id;
    }

    /**
     * Tries a live group first. If none is found, it looks for a deleted one, revives it with
     * recoverGroup and queries again for a live row. Example: "Friends" removed earlier by
     * deleteGroup gives null, then its id, then after the revival the same id as a live group.
     * Returns null when the title exists in neither state, or when the revival did not take
     * effect.
     */
    public static Integer getGroupId(Context context,String group_name, int defaultId){
        Integer id = null;
        if((id=getRawGroupId(context,group_name,"0"))==null){
            id=getRawGroupId(context,group_name,"1");
            if(id!=null){
                recoverGroup(context,group_name);
                id=getRawGroupId(context,group_name,"0");
            }
        }
        return id;
    }
}
