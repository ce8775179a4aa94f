/*
 * Wraps an InputStream as CMS content so Bouncy Castle can stream the bytes to be signed. The
 * content type defaults to the PKCS#7 data OID. write copies the stream in 8 KB chunks and then
 * closes it, so each instance can be written only once.
 */
package com.zenrelor.signagent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSTypedData;

final class CMSProcessableInputStream implements CMSTypedData, CMSProcessable {
    private final InputStream input;
    private final ASN1ObjectIdentifier type;
    CMSProcessableInputStream(InputStream input){this(CMSObjectIdentifiers.data,input);}
    CMSProcessableInputStream(ASN1ObjectIdentifier type,InputStream input){this.type=type;this.input=input;}
    @Override public ASN1ObjectIdentifier getContentType(){return type;}
    @Override public Object getContent(){return input;}
    @Override public void write(OutputStream out) throws IOException {
        byte[] b=new byte[8192]; int n; while((n=input.read(b))>=0){if(n>0)out.write(b,0,n);} input.close();
    }
}
