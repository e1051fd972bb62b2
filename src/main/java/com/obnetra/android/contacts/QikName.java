/*
 * Wraps a contact name lowercased at construction and uses that lowercased value for equals,
 * hashCode, data and toString, so "Bob" and "BOB" compare equal.
 */
package com.obnetra.android.contacts;

public class QikName implements ContactData {
  
  private String qikName;
  
  public QikName(String name) {
    // A null name throws NullPointerException here, so qikName is never null after construction.
    this.qikName = name.toLowerCase();
  }
  
  public static QikName fromString(String name) {
    return new QikName(name);
  }
  
  public String getQikName() {
    return qikName;
  }
  
  public String format() {
    return "Qik  (" + qikName + ")";
  }
  
  public String data() {
    return qikName;
  }
  
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    
    QikName that = (QikName) o;
    
    if (qikName != null ? !qikName.equals(that.qikName) : that.qikName != null) return false;
    
    return true;
  }
  
  public int hashCode() {
    return qikName != null ? qikName.hashCode() : 0;
  }
  
  @Override
  public String toString() {
    return qikName;
  }
  
  /**
   * Case-insensitive, so callers may pass the name in any case.
   */
  public boolean sameAs(String qikName) {
    return this.qikName.equalsIgnoreCase(qikName);
  }
}
