/*
 * Holds the settings for one target application: separate URLs per HTTP operation, an
 * identification flag and OAuth2 client credentials. Instances are filled either through the
 * all-arguments constructor or through the no-arguments constructor and setters. getUrl picks the
 * endpoint for a given method name. No field is validated, so any of them may be null.
 */
package es.zalsavik.mdm.utils.model.properties;

import es.zalsavik.mdm.enums.MdmHttpMethod;

public class AppProperty {
    private String name;
    private String postUrl;
    private String deleteUrl;
    private String putUrl;
    /**
     * Boxed, so it is null when unset, and callers that unbox it need to handle that case.
     */
    private Boolean needsIdentification;
    private String oauth2URL;
    private String clientId;
    private String clientSecret;

    /**
     * Prints every field except oauth2URL and shows a non-null clientSecret as asterisks, so this
     * output never contains the secret itself.
     */
    @Override
    public String toString() {
        return "{"+
                " name: " + name +
                ", postUrl: " + postUrl +
                ", deleteUrl: " + deleteUrl +
                ", putUrl " + putUrl +
                ", needsIdentification: " + needsIdentification +
                ", clientId: " + clientId +
                ", clientSecret: " + (clientSecret == null ? null : "******") +
                " }\n";
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPostUrl() {
        return postUrl;
    }
    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }
    public String getDeleteUrl() {
        return deleteUrl;
    }
    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }
    public String getPutUrl() {
        return putUrl;
    }
    public void setPutUrl(String putUrl) {
        this.putUrl = putUrl;
    }

    /**
     * Compares the given name with the POST and PUT names from MdmHttpMethod. Anything else,
     * including null, falls through to the delete URL, so an unexpected method name yields
     * deleteUrl rather than an error.
     */
    public String getUrl(String method){
        if (MdmHttpMethod.POST.getName().equals(method))
            return this.getPostUrl();
        else if(MdmHttpMethod.PUT.getName().equals(method))
            return this.getPutUrl();

        return this.getDeleteUrl();
    }

    public Boolean getNeedsIdentification() {
        return needsIdentification;
    }

    public void setNeedsIdentification(Boolean needsIdentification) {
        this.needsIdentification = needsIdentification;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getOauth2URL() {
        return oauth2URL;
    }

    public void setOauth2URL(String oauth2URL) {
        this.oauth2URL = oauth2URL;
    }

    public AppProperty(){}

    public AppProperty(String name, String postUrl, String deleteUrl, String putUrl, Boolean needsIdentification, String oauth2URL, String clientId, String clientSecret) {
        this.name = name;
        this.postUrl = postUrl;
        this.deleteUrl = deleteUrl;
        this.putUrl = putUrl;
        this.needsIdentification = needsIdentification;
        this.oauth2URL = oauth2URL;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

}
