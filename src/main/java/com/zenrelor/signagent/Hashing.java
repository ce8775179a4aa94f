/*
 * Computes lowercase hex SHA-256 digests of files, reading in 8 KB blocks so a large file is never
 * held whole in memory. A missing SHA-256 provider becomes an unchecked IllegalStateException.
 */
package com.zenrelor.signagent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Hashing {
    private Hashing(){}
    static String sha256(Path file) throws IOException{
        try{
            MessageDigest d=MessageDigest.getInstance("SHA-256");
            try(InputStream in=Files.newInputStream(file)){
                byte[] b=new byte[8192]; int n;
                while((n=in.read(b))>0) d.update(b,0,n);
            }
            return hex(d.digest());
        }catch(NoSuchAlgorithmException e){throw new IllegalStateException("SHA-256 no está disponible.",e);}
    }
    /**
     * Masking with 0xff turns a byte of -1 into 255, which formats as "ff".
     */
    static String hex(byte[] bytes){StringBuilder sb=new StringBuilder(bytes.length*2);for(byte b:bytes)sb.append(String.format("%02x",b&0xff));return sb.toString();}
}
