/*
 * Property kinds, each paired with the lowercase name that getName returns.
 */
package es.zalsavik.mdm.enums;

public enum MdmPropertyTypes {
  STRING("string"),
  MAP("map");

  String name;

  private MdmPropertyTypes(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
