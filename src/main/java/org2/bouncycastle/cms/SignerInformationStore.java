package org2.bouncycastle.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * a table of the signer information in a PKCS7 Signed data object indexed by
 * the SignerInformation objects relating to them.
 */
public class SignerInformationStore {
    /**
     * Holds every input signer in input order, duplicates included, so size() can exceed the
     * number of distinct ids in table.
     */
    private ArrayList all = new ArrayList();
    /**
     * Maps a SignerId to one SignerInformation, or to a List once a second signer with an equal id
     * appears.
     */
    private Map table = new HashMap();

    /**
     * @param collection collection of SignerInformation objects
     */
    public SignerInformationStore(Collection collection) {
        Iterator it = collection.iterator();

        while (it.hasNext()) {
            SignerInformation signerInformation = (SignerInformation) it.next();
            SignerId sid = signerInformation.getSID();

            // A repeated id turns the bare entry into a list in arrival order, so index 0 is
            // always the first signer seen.
            if (table.get(sid) == null) {
                table.put(sid, signerInformation);
            } else {
                Object entry = table.get(sid);

                if (entry instanceof List) {
                    ((List) entry).add(signerInformation);
                } else {
                    List list = new ArrayList();

                    list.add(entry);
                    list.add(signerInformation);
                    table.put(sid, list);
                }
            }

            all = new ArrayList(collection);
        }
    }

    /**
     * Return the first SignerInformation object that matches the
     * passed in selector. Null if there is no match.
     *
     * @param selector to identify a signer
     * @return a single SignerInformation object. Null if none matches.
     */
    public SignerInformation get(SignerId selector) {
        Object entry = table.get(selector);

        if (entry instanceof List) {
            // This is the first signer seen with this id.
            return (SignerInformation) ((List) entry).get(0);
        }

        return (SignerInformation) entry;
    }

    /**
     * return the number of signers in the collection.
     */
    public int size() {
        return all.size();
    }

    /**
     * return a copy of the complete collection of signers.
     */
    public Collection getSigners() {
        return new ArrayList(all);
    }

    /**
     * return the SignerInformation objects that match the passed in selector.
     *
     * @param selector a signer id to select against
     * @return a possibly empty collection of matching SignerInformation objects.
     */
    public Collection getSigners(SignerId selector) {
        Object entry = table.get(selector);

        if (entry instanceof List) {
            return new ArrayList((List) entry);
        } else if (entry != null) {
            // Unlike the other results, this list is immutable.
            return Collections.singletonList(entry);
        }

        return new ArrayList();
    }
}
