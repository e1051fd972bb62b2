/*
 * Holds a contact's phone number, id and type as contact data. equals and hashCode compare the raw
 * stored string. getNumber returns that string after StringUtils.filterDigits, and data and format
 * use it unfiltered.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;
import com.obnetra.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Phone implements ContactData {
  private int id;
  
  private String number;
  
  private int type;
  
  public int getId() {
    return id;
  }
  
  public void setId(int id) {
    this.id = id;
  }
  
  public String getNumber() {
    // Filters on every call, so the stored value keeps whatever formatting setNumber received.
    return StringUtils.filterDigits(this.number);
  }
  
  public void setNumber(String number) {
    this.number = number;
  }
  
  public int getType() {
    return type;
  }
  
  public void setType(int type) {
    this.type = type;
  }
  
  /**
   * Returns the unfiltered number, unlike getNumber.
   */
  public String data() {
    return number;
  }
  
  /**
   * Builds the list from getNumber results, so the output holds the filtered numbers in the
   * collection's iteration order.
   */
  public static String makeCommaSeparatedPhonesList(Collection<Phone> phoneSet) {
    List<String> str = new ArrayList<String>(phoneSet.size());
    for (Phone p : phoneSet)
      str.add(p.getNumber());
    return StringUtils.makeCommaSeparatedString(str);
  }
  
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    
    Phone that = (Phone) o;
    return number != null ? number.equals(that.number) : that.number == null;
  }
  
  public int hashCode() {
    return number != null ? number.hashCode() : 0;
  }
  
  @Override
  public String toString() {
    return format();
  }
  
  @Override
  public String format() {
    // The label comes from the localized sms string resource, followed by the raw number in
    // parentheses.
    return QikApp.context().getString(R.string.sms) + " (" + number + ")";
  }
}
