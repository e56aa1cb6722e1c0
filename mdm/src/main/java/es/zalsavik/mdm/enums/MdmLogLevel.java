/*
 * Log levels, each carrying its own name as a string label.
 */
package es.zalsavik.mdm.enums;

public enum MdmLogLevel {
  DEBUG("DEBUG"), INFO("INFO");

  private String name;

  private MdmLogLevel(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
