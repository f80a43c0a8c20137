/*
 * Holds one shipping carrier's rank, name, code, tracking url, logo resource and a mutable
 * selected flag. Its ordering puts selected carriers before unselected ones and sorts each group
 * by case-insensitive name.
 */
package com.tordabex.tracking;

public class Carrier implements Comparable<Object> {

  private String name;
  private String code;
  private String url;
  private int rank;
  private int logoResId = 0;
  private boolean selected = false;

  /**
   * The argument is cast to Carrier, so comparing with any other type throws ClassCastException.
   */
  @Override public int compareTo(Object another) {
    return compareByName((Carrier) another);
  }

  public Carrier(int rank, String name, String code, String url, int logoResId) {
    super();
    this.rank = rank;
    this.name = name;
    this.code = code;
    this.url = url;
    this.logoResId = logoResId;
  }

  public int getRank() {
    return rank;
  }

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  public String getUrl() {
    return url;
  }

  public int getLogoResId() {
    return logoResId;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean status) {
    this.selected = status;
  }

  @Override public String toString() {
    return name;
  }

  /**
   * Selected "UPS" against unselected "DHL" gives -1, even though D sorts first. Two selected
   * carriers give exactly -1, 0 or 1, while two unselected ones give the raw String.compareTo
   * difference. Names differing only in case compare as 0.
   */
  public int compareByName(Carrier carrier) {
    String anotherCarrierName = carrier.getName().toLowerCase();
    String carrierName = this.name.toLowerCase();
    if (this.selected) {
      if (carrier.isSelected()) {
        if (carrierName.compareTo(anotherCarrierName) > 0) {
          return 1;
        } else if (carrierName.compareTo(anotherCarrierName) < 0) {
          return -1;
        } else {
          return 0;
        }
      } else return -1;
    } else {
      if (carrier.isSelected()) {
        return 1;
      } else return carrierName.compareTo(anotherCarrierName);
    }
  }
}
