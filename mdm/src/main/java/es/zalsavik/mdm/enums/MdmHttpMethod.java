package es.zalsavik.mdm.enums;

/**
 * HTTP methods used in propagation, each carrying the name that HttpURLConnection takes.
 */
public enum MdmHttpMethod {
  POST("POST"), PUT("PUT"), DELETE("DELETE");

  private String name;

  private MdmHttpMethod(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

}
