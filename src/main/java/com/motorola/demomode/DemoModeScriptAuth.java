/*
 * Decides whether a demo script may be used by recomputing two MD5 digests over its data lines and
 * comparing each with the script's md5= value. Lines before the "start data >>" marker only set
 * fields. After the marker, every non-comment line except count= and speed= lines has its
 * whitespace removed and is fed to both digests. Each digest is framed by fixed leading and
 * trailing strings. The first digest is accepted only when no provider= line appeared. The second
 * digest also covers the provider string and is tried as a fallback. The result is true only when
 * the marker was seen and one of the digests matched.
 */
package com.motorola.demomode;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;

/**
 * Signature lines recognized in a script:
 * 1. md5=XXXXXXXXXXX
 * 2. provider=XXXX
 */

public class DemoModeScriptAuth {
    private        String mMd5       = "";
    /**
     * Hashed into the second digest when the script has no provider= line.
     */
    private        String mProvider  = "Motorola Mobility";
           boolean        mIsScript  ;
           boolean        mIsMotorola;
           boolean        mHasOrigionMd5;
    private        AssetManager mAssetManager;
    private        String       mScriptFileName;

    public DemoModeScriptAuth(String script) {
        mScriptFileName = script;
        mAssetManager = null;
    }

    /**
     * Reads characters up to '\n' and leaves the newline out; a '\r' stays in and is removed later
     * by trim. Null is returned only at end of stream with nothing read, so "a\n\nb" yields "a",
     * "", "b", then null.
     */
    String limitedReadLine(Reader r, int lim) throws IOException {
        StringBuilder sb = new  StringBuilder();
        int intC;
        char c;
        while(true) {
            intC = r.read();
            if( intC == -1) break;
            c = (char)intC;
            if( c == '\n' )
                break;
            sb.append(c);
        }

        return ((sb.length() == 0) && intC == -1) ? null : sb.toString();
    }


    public boolean  validateMd5() throws IOException {
        final   String s_tag_motorola = "this is motorola demo";
        final   String s_tag_scriptend= "designed to prevent hack";

        InputStream vStream = null;
        DataInputStream vInputStream = null;
        MessageDigest digester_m ;
        MessageDigest digester_d ;
        boolean       valid      = false;

        try {
            digester_m = MessageDigest.getInstance("MD5");
            digester_d = MessageDigest.getInstance("MD5");

            // Picks the source: the asset manager field (left null by the constructor), then app
            // assets for names carrying the asset: prefix, else a plain file path.
            if( mAssetManager != null) {
                vStream = mAssetManager.open( mScriptFileName );
            } else {
                int index = mScriptFileName.indexOf( "asset:" ) ;
                if(index >= 0) {
                    AssetManager vAssetManager = DemoApplication.getApplication().getAssets();
                    vStream = vAssetManager.open(mScriptFileName.substring("asset:".length()));
                } else {
                    vStream  = new FileInputStream(mScriptFileName);
                }
            }

            vInputStream = new DataInputStream(vStream);
            BufferedReader vBufferedReader = new BufferedReader(new InputStreamReader(vInputStream), 1024);
            String line;

            final int MAX_LEN       = 1024;
            // Assumed until a provider= line is read.
            mIsMotorola     = true;

            digester_m.update(s_tag_motorola.getBytes());
            digester_d.update("Allow user to sign".getBytes());
            
            while ((line = limitedReadLine(vBufferedReader, MAX_LEN)) != null) {
                line = line.trim(); 
      
                // Checked first, so count= and speed= lines never reach either digest, even inside
                // the data section, and editing them keeps the signature valid.
                if( line.indexOf("count=") >= 0|| line.indexOf("speed=") >=0 ) {
                    continue;
                } else if( line.indexOf("md5=") >= 0 ) {
                    // The last md5= line read wins; the value is later compared ignoring case.
                    String value = line.substring("md5=".length()).trim();
                    mMd5 = value;
                    mHasOrigionMd5 = true;
                } else if( line.indexOf("provider=") >= 0) {
                    /* Third-party provider: only the user-signed digest can match */
                    mProvider = line.substring("provider=".length()).trim().replaceAll("\\s*", "_");
                    mProvider = mProvider.replaceAll( "_*", "_" );
                    // Any provider line rules out the first digest, so only the provider-aware
                    // digest can validate the script.
                    mIsMotorola = false;
                } else {
                    if( line.indexOf("start data >>") >= 0 ) {
                        mIsScript = true;
                        continue;
                    }

                    // Only lines beginning with '#' are skipped; the marker line itself is never
                    // hashed.
                    if( line.indexOf("#") == 0 )
                        continue;
                    // Lines before the marker are ignored. After it, all whitespace is removed, so
                    // "a = 1" and "a=1" hash the same.
                    if( (mIsScript==true) || !line.contains("=")) {
                        if( mIsScript ) {
                            line = line.replaceAll("\\s", "");
                            digester_m.update(line.getBytes());
                            digester_d.update(line.getBytes());
                        }
                    }
                }
            }

            digester_m.update(s_tag_scriptend.getBytes());            
            digester_d.update("on their demo script".getBytes());
            digester_d.update(mProvider.getBytes());

            byte[] digest = digester_m.digest();
            StringBuilder md5 = new StringBuilder();

            for (byte b : digest) {
                // Adding 512 maps a signed byte into 384..639, which is always three hex digits;
                // dropping the first leaves two. For example, -1 gives 511, "1ff", "ff", and 10
                // gives 522, "20a", "0a".
                md5.append(Integer.toHexString(b + 512).substring(1));
            }
            
            // The first digest only counts when no provider line was seen.
            valid = ( mIsMotorola == true) && (md5.toString().compareToIgnoreCase(mMd5) == 0);
            if( !valid ) {
                digest = digester_d.digest();
                md5 = new StringBuilder();
                for (byte b : digest) {
                    md5.append(Integer.toHexString(b + 512).substring(1));
                }
                valid = (md5.toString().compareToIgnoreCase(mMd5) == 0);
            }

        } catch( Exception e ) {
            // Any failure, including a missing file, counts as invalid. The streams are still
            // closed, though a failing close can throw out of the method.
            valid = false ;
        } finally {
            if (vStream!= null)
                vStream.close();
            if(vInputStream != null)
                vInputStream.close();
        }

        // A matching digest alone is not enough; the data marker must also have been seen.
        return mIsScript && valid;
    }
}
