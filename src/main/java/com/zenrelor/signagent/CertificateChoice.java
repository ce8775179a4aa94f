/*
 * Bundles one key-store entry (alias, private key, certificate chain and provider name) and
 * derives the text that is shown to the user and uploaded. The leaf certificate is chain[0], and
 * subject, issuer, serial, common name and validity dates are all read from it. The provider name
 * falls back to SunMSCAPI when null or blank.
 */
package com.zenrelor.signagent;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

final class CertificateChoice {
    private final String alias; private final PrivateKey privateKey; private final X509Certificate[] chain; private final String providerName;
    CertificateChoice(String alias,PrivateKey privateKey,X509Certificate[] chain,String providerName){this.alias=alias;this.privateKey=privateKey;this.chain=chain;this.providerName=providerName==null||providerName.isBlank()?"SunMSCAPI":providerName;}
    /**
     * chain() returns a copy, so callers can't alter the stored array; an empty chain makes
     * certificate() throw.
     */
    String alias(){return alias;} PrivateKey privateKey(){return privateKey;} X509Certificate certificate(){return chain[0];} X509Certificate[] chain(){return Arrays.copyOf(chain,chain.length);} String providerName(){return providerName;}
    String subject(){return certificate().getSubjectX500Principal().getName();} String issuer(){return certificate().getIssuerX500Principal().getName();}
    /**
     * The serial is uppercase hex without leading zeros; for example, 255 becomes "FF".
     */
    String serialHex(){return certificate().getSerialNumber().toString(16).toUpperCase();}
    /**
     * Falls back to the full subject DN when the name can't be parsed or has no CN.
     */
    String commonName(){try{LdapName ldap=new LdapName(certificate().getSubjectX500Principal().getName());for(Rdn rdn:ldap.getRdns()){if("CN".equalsIgnoreCase(rdn.getType()))return String.valueOf(rdn.getValue());}}catch(Exception ignore){}return subject();}
    String notBeforeIso(){return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(certificate().getNotBefore().toInstant().atOffset(ZoneOffset.UTC));}
    String notAfterIso(){return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(certificate().getNotAfter().toInstant().atOffset(ZoneOffset.UTC));}
    /**
     * Compares digits only: "0912-345678" becomes "0912345678" and matches if that run appears
     * among the digits of the subject plus serial, or, since it is longer than four digits, if
     * "5678" does. A blank or digit-free id matches any certificate.
     */
    boolean matchesIdentification(String id){if(id==null||id.isBlank())return true;String digits=id.replaceAll("\\D","");if(digits.isBlank())return true;String haystack=(subject()+" "+serialHex()).replaceAll("\\D","");return haystack.contains(digits)||(digits.length()>4&&haystack.contains(digits.substring(digits.length()-4)));}
    @Override public String toString(){return commonName()+" | vence "+certificate().getNotAfter()+" | serie "+serialHex();}
}
