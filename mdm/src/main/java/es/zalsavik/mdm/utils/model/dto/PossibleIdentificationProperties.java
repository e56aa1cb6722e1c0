/*
 * Collects the identification candidates found in one event. Each non-empty value becomes an
 * IdentificationProperty, kept in insertion order, and the most recently added value is also kept
 * as the main value.
 */
package es.zalsavik.mdm.utils.model.dto;

import io.github.resilience4j.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PossibleIdentificationProperties {
    private String mainIdentificationValue;
    private List<IdentificationProperty> possibleIdentifications = new ArrayList<>();

    private void setMainIdentificationValue(String mainIdentificationValue) {
        if (StringUtils.isNotEmpty(mainIdentificationValue)) this.mainIdentificationValue = mainIdentificationValue;
    }

    /**
     * Null or empty values are dropped entirely. Any other value overwrites the main value, so
     * after adding "a" then "b", getMainIdentificationValue returns "b".
     */
    public void addPossibleIdentification(String eventPropertyName, String profilePropertyName, String eventPropertyValue){
        if (StringUtils.isNotEmpty(eventPropertyValue)){
            setMainIdentificationValue(eventPropertyValue);
            this.possibleIdentifications.add(new IdentificationProperty(eventPropertyName, profilePropertyName, eventPropertyValue));
        }
    }

    public String getMainIdentificationValue() {
        return mainIdentificationValue;
    }

    /**
     * Returns the live list, so changes made by callers alter this object.
     */
    public List<IdentificationProperty> getPossibleIdentifications() {
        return possibleIdentifications;
    }
}
