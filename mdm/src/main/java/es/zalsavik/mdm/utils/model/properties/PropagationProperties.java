/*
 * Bean carrying five retry-related settings, each a boxed Integer that stays null until it is set
 * through a setter or the all-arguments constructor. Values are stored as given with no range or
 * null checks, so zero, negative or missing values reach whoever reads them unchanged.
 */
package es.zalsavik.mdm.utils.model.properties;

public class PropagationProperties {
    private Integer maxTryBeforeEmas;
    private Integer maxTryWithEmas;
    private Integer exponential;
    private Integer minTime;
    private Integer waitTimeWithEmas;


    public Integer getMaxTryBeforeEmas() {
        return maxTryBeforeEmas;
    }

    public void setMaxTryBeforeEmas(Integer maxTryBeforeEmas) {
        this.maxTryBeforeEmas = maxTryBeforeEmas;
    }

    public Integer getMaxTryWithEmas() {
        return maxTryWithEmas;
    }

    public void setMaxTryWithEmas(Integer maxTryWithEmas) {
        this.maxTryWithEmas = maxTryWithEmas;
    }

    public Integer getExponential() {
        return exponential;
    }

    public void setExponential(Integer exponential) {
        this.exponential = exponential;
    }

    public Integer getMinTime() {
        return minTime;
    }

    public void setMinTime(Integer minTime) {
        this.minTime = minTime;
    }

    public Integer getWaitTimeWithEmas() {
        return waitTimeWithEmas;
    }

    public void setWaitTimeWithEmas(Integer waitTimeWithEmas) {
        this.waitTimeWithEmas = waitTimeWithEmas;
    }

    /**
     * Builds a one-line summary that starts on a new line. Null fields print as "null" through
     * string concatenation.
     */
    @Override
    public String toString() {
        return "\nPROPAGATION PROPERTIES: { maxTryBeforeEmas: " + maxTryBeforeEmas +
                ", maxTryWithEmas: " + maxTryWithEmas +
                ", expoential: " + exponential +
                ", minTime: " + minTime + "waitTimeWithEmas " + waitTimeWithEmas +
                " }";
    }

    /**
     * Argument order is maxTryBeforeEmas, maxTryWithEmas, exponential, minTime, waitTimeWithEmas.
     * All five are Integer, so swapped arguments still compile.
     */
    public PropagationProperties(Integer maxTryBeforeEmas, Integer maxTryWithEmas, Integer exponential, Integer minTime, Integer waitTimeWithEmas) {
        this.maxTryBeforeEmas = maxTryBeforeEmas;
        this.maxTryWithEmas = maxTryWithEmas;
        this.exponential = exponential;
        this.minTime = minTime;
        this.waitTimeWithEmas = waitTimeWithEmas;
    }

    public PropagationProperties() {
    }
}
