/*
 * Defines the framed binary protocol used over the Bluetooth link, plus helpers for Base64,
 * SHA-256 and RSA signatures. Each frame is a fixed 4-byte magic int, one type byte, a 4-byte
 * big-endian length, then the payload. read and write both reject types outside HELLO..ACK and
 * payloads above MAX. Keys are Base64 X.509 RSA public keys, and signatures are SHA256withRSA over
 * UTF-8 text, Base64-encoded.
 */
package com.normedor.widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/** ApoChat offline wire format and cryptographic helpers. */
final class OfflineWire {
    /**
     * MAX caps each payload at 64 KiB, so a length field received from the peer can never make
     * read allocate more than that.
     */
    static final int MAX = 64 * 1024, FILE_MAX = 5 * 1024 * 1024;
    /**
     * The types are contiguous, and range checks use HELLO and ACK as bounds, so a type added past
     * ACK also needs those bounds moved.
     */
    static final int HELLO=1, PROOF=2, ACCEPT=3, TEXT=4, OFFER=5, FILE_ACCEPT=6, CHUNK=7, DONE=8, REJECT=9, ACK=10;
    static class Frame { final int type; final byte[] data; Frame(int t,byte[]d){type=t;data=d;} String text(){return new String(data,StandardCharsets.UTF_8);}}
    /**
     * DataInputStream does not buffer, so a new wrapper per call consumes only this frame's bytes.
     * readFully blocks until the whole payload arrives and throws EOFException if the stream ends
     * first.
     */
    static Frame read(InputStream input)throws IOException{DataInputStream in=new DataInputStream(input);
        if(in.readInt()!=0x41504f31)throw new IOException("Protokol berbeda");int type=in.readUnsignedByte(),length=in.readInt();
        if(type<HELLO||type>ACK||length<0||length>MAX)throw new IOException("Paket tidak valid");byte[]data=new byte[length];in.readFully(data);return new Frame(type,data);}
    /**
     * Validation happens before any byte is written, so a rejected frame leaves the stream
     * untouched.
     */
    static void write(OutputStream output,int type,byte[]data)throws IOException{if(type<HELLO||type>ACK||data.length>MAX)throw new IOException("Paket terlalu besar");
        DataOutputStream out=new DataOutputStream(output);out.writeInt(0x41504f31);out.writeByte(type);out.writeInt(data.length);out.write(data);out.flush();}
    static String b64(byte[]value){return Base64.getEncoder().encodeToString(value);}
    static byte[]un64(String value){return Base64.getDecoder().decode(value);}
    static byte[]sha(byte[]value)throws GeneralSecurityException{return MessageDigest.getInstance("SHA-256").digest(value);}
    /**
     * b&255 treats each byte as unsigned, so -1 prints as ff.
     */
    static String hex(byte[]value){StringBuilder out=new StringBuilder();for(byte b:value)out.append(String.format(Locale.US,"%02x",b&255));return out.toString();}
    static PublicKey key(String value)throws GeneralSecurityException{return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(un64(value)));}
    static String sign(PrivateKey key,String text)throws GeneralSecurityException{Signature it=Signature.getInstance("SHA256withRSA");it.initSign(key);it.update(text.getBytes(StandardCharsets.UTF_8));return b64(it.sign());}
    static boolean verify(String publicKey,String text,String signature)throws GeneralSecurityException{Signature it=Signature.getInstance("SHA256withRSA");it.initVerify(key(publicKey));it.update(text.getBytes(StandardCharsets.UTF_8));return it.verify(un64(signature));}
    /**
     * Control and path characters become underscores. The last 100 chars are kept so the extension
     * survives, and an empty result falls back to a default name.
     */
    static String name(String value){value=value.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]","_").trim();if(value.length()>100)value=value.substring(value.length()-100);return value.isEmpty()?"dokumen.txt":value;}
    static boolean document(String name){return name.toLowerCase(Locale.ROOT).matches(".+\\.(pdf|docx|xlsx|pptx|txt)");}
    /**
     * The two inputs are put in sorted order, so argument order does not matter. The first four
     * hash bytes form an unsigned 32-bit value, reduced mod 1,000,000 and zero-padded; for example
     * 4,294,967,295 gives 967295.
     */
    static String checkCode(String first,String second)throws GeneralSecurityException{String joined=first.compareTo(second)<0?first+"|"+second:second+"|"+first;byte[]b=sha(joined.getBytes(StandardCharsets.UTF_8));long n=((long)(b[0]&255)<<24|(long)(b[1]&255)<<16|(long)(b[2]&255)<<8|b[3]&255)%1_000_000;return String.format(Locale.US,"%06d",n);}
}
