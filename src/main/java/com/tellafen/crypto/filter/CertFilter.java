/*
 * Keeps one process-wide set of accepted issuer CNs and tests certificates against it. Until a
 * non-blank CN is added the set stays null, and every certificate passes.
 */
package com.tellafen.crypto.filter;

import com.tellafen.crypto.Cert;

import java.util.HashSet;
import java.util.Set;

/**
 * 证书过滤器，可根据Issuer CN过滤指定证书
 */
public class CertFilter {

    private static final CertFilter filter = new CertFilter();
    private Set<String> issuerCNs = null;

    private CertFilter(){}

    public static final CertFilter getInstance(){
        return filter;
    }

    private void reset(){
        filter.issuerCNs = null;
    }

    public void addIssuerCN(String issuer){
        // Null or blank names are ignored and stored names are trimmed, so " CA " and "CA" count
        // as one entry.
        if(issuer != null && !issuer.trim().equals("")){
            if(issuerCNs == null){
                issuerCNs = new HashSet<String>();
            }
            issuerCNs.add(issuer.trim());
        }
    }

    public boolean filter(Cert cert){

        if(issuerCNs != null) {
            // Only the issuer CN item at index 0 is compared, by exact string match against the
            // trimmed stored names.
            String cn = cert.getIssuerItem("CN", 0);
            if(!issuerCNs.contains(cn)) {
                return false;
            }
        }
        return true;
    }



}
