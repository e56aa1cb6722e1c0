/*
 * Top-level configuration bean grouping the application list, the identification rules, the
 * EmasProperties and PropagationProperties blocks, a logging level name and history attribute
 * names. It is filled through setters or the all-arguments constructor and stores each list as
 * given without copying. getLogLevel turns the level string into an MdmLogLevel constant, and
 * toString prints a readable summary.
 */
package es.zalsavik.mdm.utils.model.properties;

import es.zalsavik.mdm.enums.MdmLogLevel;

import java.util.List;

public class MdmProperties {
    private List<AppProperty> apps;
    private List<MatchingType> userIdentification;
    private EmasProperties emas;
    private PropagationProperties propagationProperties;
    private String loggingLevel;
    private List<String> historyAttrs;

    public List<AppProperty> getApps() {
        return apps;
    }

    public void setApps(List<AppProperty> apps) {
        this.apps = apps;
    }

    public EmasProperties getEmas() {
        return emas;
    }

    public void setEmas(EmasProperties emas) {
        this.emas = emas;
    }

    public PropagationProperties getPropagationProperties() {
        return propagationProperties;
    }

    public void setPropagationProperties(PropagationProperties propagationProperties) {
        this.propagationProperties = propagationProperties;
    }

    public List<MatchingType> getUserIdentification() {
        return userIdentification;
    }

    public void setUserIdentification(List<MatchingType> userIdentification) {
        this.userIdentification = userIdentification;
    }



    /**
     * Returns an empty string when apps is null or empty, even if other settings exist. Otherwise
     * it lists each app, then each identification rule when that list is non-null, then
     * historyAttrs through List.toString ("null" if unset). The emas and propagationProperties
     * values are not printed.
     */
    @Override
    public String toString() {
        if (apps != null && !apps.isEmpty()){
            StringBuilder response = new StringBuilder();
            response.append("\n APPS PROPERTIES: [ ");
            for (AppProperty app: apps) response.append(app.toString());
            response.append(" ], ");
            response.append("\n USER IDENTIFICATION PROPERTIES: [ ");
            if (userIdentification != null) for (MatchingType type: userIdentification) response.append(type.toString());
            response.append(" ], ");
            response.append("Attibutos de historificacion: ");
            response.append(historyAttrs);
            return response.toString();
        }
        else return "";
    }

    public String getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * Uses Enum.valueOf on each call, so the string must match a constant name exactly, case
     * included. An unknown name throws IllegalArgumentException and a null level throws
     * NullPointerException.
     */
    public MdmLogLevel getLogLevel() {
        return MdmLogLevel.valueOf(loggingLevel);
    }

    public List<String> getHistoryAttrs() {
        return historyAttrs;
    }

    public void setHistoryAttrs(List<String> historyAttrs) {
        this.historyAttrs = historyAttrs;
    }

    public void setLoggingLevel(String loggingLevel) {
        this.loggingLevel = loggingLevel;
    }
    public MdmProperties() {
    }

    public MdmProperties(List<AppProperty> apps, List<MatchingType> userIdentification, EmasProperties emas, PropagationProperties propagationProperties, String loggingLevel, List<String> historyAttrs) {
        this.apps = apps;
        this.userIdentification = userIdentification;
        this.emas = emas;
        this.propagationProperties = propagationProperties;
        this.loggingLevel = loggingLevel;
        this.historyAttrs = historyAttrs;
    }
}
