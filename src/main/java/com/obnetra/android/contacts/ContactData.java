/*
 * Describes a contact value as a data string with a format string, and supplies a serializable
 * comparator that sorts such values by kind: Phone first, then Email, then the rest.
 */
package com.obnetra.android.contacts;

import java.io.Serializable;
import java.util.Comparator;

public interface ContactData {
    String data();
    String format();

    public class TypeComparator implements Comparator<ContactData>, Serializable {

        private static final long serialVersionUID = 8038063118991931117L;

        @Override
        public int compare(ContactData object1, ContactData object2) {
            int result = 0;
            if (object1 instanceof Phone) {
                if (object2 instanceof Phone) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else if (object1 instanceof Email) {
                if (object2 instanceof Phone) {
                    result = 1;
                } else if (object2 instanceof Email) {
                    result = 0;
                } else {
                    result = -1;
                }
            } else if (object1 instanceof QikName && object2 instanceof QikName) {
                result = 0;
            } else {
                result = 1;
            }
            return result;
        }
    }    
}
