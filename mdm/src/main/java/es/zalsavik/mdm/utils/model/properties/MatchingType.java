/*
 * Describes one rule pairing an event property name with a profile property name, with a flag for
 * whether it is the principal id. It is a mutable bean with value semantics: equals and hashCode
 * both use all three fields, so two rules with the same names and flag are interchangeable in sets
 * and maps. Changing a field after the object is stored in a hash-based collection makes later
 * lookups miss it.
 */
package es.zalsavik.mdm.utils.model.properties;

public class MatchingType {

    private String eventName;
    private String profileName;
    /**
     * Boxed, so null is a distinct third state, and it compares equal only to another null.
     */
    private Boolean itsPrincipalId;

    @Override
    public String toString() {
        return "{"+
                " eventName: " + eventName +
                ", profileName: " + profileName +
                ", itsPrincipalId " + itsPrincipalId +
                " }";
    }

    public MatchingType() {
    }

    public MatchingType(String eventName, String profileName, Boolean itsPrincipalId){
        this.eventName = eventName;
        this.profileName = profileName;
        this.itsPrincipalId = itsPrincipalId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getProfileName() {
        return profileName;
    }

    public Boolean getItsPrincipalId() {
        return itsPrincipalId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setItsPrincipalId(Boolean itsPrincipalId) {
        this.itsPrincipalId = itsPrincipalId;
    }

    /**
     * Treats two null fields as equal. It also asks the other object's canEqual, so a subclass
     * that overrides canEqual can refuse equality with a plain MatchingType and keep the relation
     * symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MatchingType)) return false;
        final MatchingType other = (MatchingType) o;
        if (!other.canEqual(this)) return false;
        final Object this$eventName = this.getEventName();
        final Object other$eventName = other.getEventName();
        if (this$eventName == null ? other$eventName != null : !this$eventName.equals(other$eventName)) return false;
        final Object this$profileName = this.getProfileName();
        final Object other$profileName = other.getProfileName();
        if (this$profileName == null ? other$profileName != null : !this$profileName.equals(other$profileName))
            return false;
        final Object this$itsPrincipalId = this.getItsPrincipalId();
        final Object other$itsPrincipalId = other.getItsPrincipalId();
        if (this$itsPrincipalId == null ? other$itsPrincipalId != null : !this$itsPrincipalId.equals(other$itsPrincipalId))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MatchingType;
    }

    /**
     * Folds each field into a running value with multiplier 59, using 43 for a null field. With
     * all fields null the result is ((1*59+43)*59+43)*59+43 = 357642. Overflow simply wraps
     * around.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $eventName = this.getEventName();
        result = result * PRIME + ($eventName == null ? 43 : $eventName.hashCode());
        final Object $profileName = this.getProfileName();
        result = result * PRIME + ($profileName == null ? 43 : $profileName.hashCode());
        final Object $itsPrincipalId = this.getItsPrincipalId();
        result = result * PRIME + ($itsPrincipalId == null ? 43 : $itsPrincipalId.hashCode());
        return result;
    }
}
