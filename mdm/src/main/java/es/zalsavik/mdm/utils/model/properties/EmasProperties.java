/*
 * Holds the settings for sending an EMAS: an API URL and path, login credentials, project, origin,
 * event-type, company and business ids, an optional session id with its switch, and a title and
 * description. It is a plain mutable holder with no validation or defaults, filled either through
 * the no-arg constructor and setters or all at once through the full constructor. The values are
 * read back through the getters, and toString gives a log line with the password hidden.
 */
package es.zalsavik.mdm.utils.model.properties;

/**
 * Settings for sending an EMAS. Every field starts null and stays null until its setter or the
 * full constructor sets it.
 */
public class EmasProperties {
    /**
     * The API URL and the path are stored separately. Nothing in this class joins them or checks
     * their format, so whoever builds the request must combine them and handle any slashes.
     */
    private String apiUrl;
    private String path;
    private String login;
    private String createdByProject;
    private String username;
    private String password;
    private String projectId;
    private String origId;
    private String typeEventId;
    private String companyId;
    /**
     * The session id and the useSessionId flag are set independently and nothing links them. The
     * flag can be true while the id is still null, or the reverse.
     */
    private String emasSessionId;
    private Boolean useSessionId;
    private String description;
    private String title;
    private String bsId;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCreatedByProject() {
        return createdByProject;
    }

    public void setCreatedByProject(String createdByProject) {
        this.createdByProject = createdByProject;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmasSessionId(String emasSessionId) {
        this.emasSessionId = emasSessionId;
    }

    public String getEmasSessionId() {
        return emasSessionId;
    }

    /**
     * Passing null here puts the flag back to its unset state, which is not the same as false. The
     * getter then returns null.
     */
    public void setUseSessionId(Boolean useSessionId) {
        this.useSessionId = useSessionId;
    }

    /**
     * Boolean wrapper: an unset value returns null, not false. Using it directly in a condition
     * throws NullPointerException on unboxing.
     */
    public Boolean getUseSessionId() {
        return useSessionId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getOrigId() {
        return origId;
    }

    public void setOrigId(String origId) {
        this.origId = origId;
    }

    public String getTypeEventId() {
        return typeEventId;
    }

    public void setTypeEventId(String typeEventId) {
        this.typeEventId = typeEventId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBsId() {
        return bsId;
    }

    public void setBsId(String bsId) {
        this.bsId = bsId;
    }

    /**
     * Each String field is wrapped in single quotes, so an unset field prints as username='null'.
     * That cannot be told apart from the literal text "null". The password prints as '******' when
     * set and 'null' when not, so a log shows whether it is present without revealing it.
     * useSessionId is printed without quotes.
     */
    @Override
    public String toString() {
        // In this output, description and title appear under the keys "descripcion" and "titulo".
        // Anything that searches logs must use those keys, not the field names.
        return "EmasProperties{" +
                "apiUrl='" + apiUrl + '\'' +
                ", path='" + path + '\'' +
                ", login='" + login + '\'' +
                ", createdByProject='" + createdByProject + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "******") + '\'' +
                ", projectId='" + projectId + '\'' +
                ", origId='" + origId + '\'' +
                ", typeEventId='" + typeEventId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", emasSessionId='" + emasSessionId + '\'' +
                ", useSessionId=" + useSessionId +
                ", descripcion='" + description + '\'' +
                ", titulo='" + title + '\'' +
                ", bsId='" + bsId + '\'' +
                '}';
    }

    /**
     * Every field stays null here, so the object is only complete once the needed setters have
     * run.
     */
    public EmasProperties() {
    }

    /**
     * Takes fifteen positional arguments, fourteen of them Strings, in declaration order. Passing
     * them out of order compiles without error and silently mixes values such as username and
     * password.
     */
    public EmasProperties(String apiUrl, String path, String login, String createdByProject, String username, String password, String projectId, String origId, String typeEventId, String companyId, String emasSessionId, Boolean useSessionId, String description, String title, String bsId) {
        // Each argument is stored by reference exactly as given, with no null or empty checks. An
        // invalid value only shows up later, when a getter's result is used.
        this.apiUrl = apiUrl;
        this.path = path;
        this.login = login;
        this.createdByProject = createdByProject;
        this.username = username;
        this.password = password;
        this.projectId = projectId;
        this.origId = origId;
        this.typeEventId = typeEventId;
        this.companyId = companyId;
        this.emasSessionId = emasSessionId;
        this.useSessionId = useSessionId;
        this.description = description;
        this.title = title;
        this.bsId = bsId;
    }
}
