/*
 * Immutable value tying a property name in an event to the matching property name in a profile,
 * along with the value the event carried.
 */
package es.zalsavik.mdm.utils.model.dto;

public class IdentificationProperty {
    /**
     * Set only by the constructor and exposed through getters alone, so an instance never changes
     * after creation.
     */
    private String eventPropertyName;
    private String profilePropertyName;
    private String eventPropertyValue;

    public IdentificationProperty(String eventPropertyName, String profilePropertyName, String eventPropertyValue){
        this.eventPropertyName = eventPropertyName;
        this.profilePropertyName= profilePropertyName;
        this.eventPropertyValue = eventPropertyValue;
    }

    public String getEventPropertyName() {
        return eventPropertyName;
    }

    public String getProfilePropertyName() {
        return profilePropertyName;
    }

    public String getEventPropertyValue() {
        return eventPropertyValue;
    }
}
