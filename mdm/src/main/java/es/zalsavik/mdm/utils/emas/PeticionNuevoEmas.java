/*
 * Holds the body of a request to create a new EMAS entry: four identifiers come from
 * EmasProperties, the identifier, title and detail text come from the caller, and every other
 * field starts as an empty string. Jackson annotations rename fields such as ebsId and titulo to
 * the service's key names, and getMap produces the same keys by hand. Lombok's @Data supplies
 * accessors, while toString is written out explicitly.
 */
package es.zalsavik.mdm.utils.emas;

import com.fasterxml.jackson.annotation.JsonProperty;

import es.zalsavik.mdm.utils.model.properties.EmasProperties;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class PeticionNuevoEmas {


    /**
     * Fields without a value get this empty string rather than null, so they still appear in
     * output from a mapper that drops nulls.
     */
    private static final String VACIO = "";

    @JsonProperty("bsId")
    private String ebsId;
    @JsonProperty("description")
    private String titulo;
    private String projectId;
    @JsonProperty("descDetail")
    private String descripcion;
    private String techId;
    private String obsoriginId;

    @JsonProperty("obsIdClientId")
    private String obsIdClientId;

    @JsonProperty("obsIdAsset")
    private String obsIdAssetId;
    private String criticalityId;
    private String assetId;
    private String areaOriginId;
    private String areaId;
    private String applicantId;
    private String companyId;
    private String typeEventId;
    private String origId;

    public PeticionNuevoEmas (EmasProperties emasProperties){

        this.projectId = emasProperties.getProjectId();
        this.origId = emasProperties.getOrigId();
        this.typeEventId = emasProperties.getTypeEventId();
        this.companyId = emasProperties.getCompanyId();

        // ebsId, titulo and descripcion are blanked here as well; the four-argument constructor
        // overwrites them afterwards.
        this.applicantId = VACIO;
        this.areaId = VACIO;
        this.areaOriginId = VACIO;
        this.assetId = VACIO;
        this.criticalityId = VACIO;
        this.obsIdAssetId = VACIO;
        this.obsIdClientId = VACIO;
        this.obsoriginId = VACIO;
        this.techId = VACIO;
        this.ebsId = VACIO;
        this.titulo = VACIO;
        this.descripcion = VACIO;

    }

    public PeticionNuevoEmas(String ebsId, String titulo, String descripcion, EmasProperties emasProp){
        // Delegating first fills the configured identifiers and blanks, then the three caller
        // values replace their blanks; null arguments stay null.
        this(emasProp);
        this.ebsId = ebsId;
        this.titulo = titulo;
        this.descripcion = descripcion;
    }



    /**
     * Prints the Java field names, not the service key names that getMap uses.
     */
    @Override
    public String toString() {
        return "PeticionNuevoEmas{" +
                "ebsId='" + ebsId + '\'' +
                ", titulo='" + titulo + '\'' +
                ", projectId='" + projectId + '\'' +
                ", descripcion='" + descripcion + '\'' +
                ", techId='" + techId + '\'' +
                ", obsoriginId='" + obsoriginId + '\'' +
                ", obsIdClientId='" + obsIdClientId + '\'' +
                ", obsIdAssetId='" + obsIdAssetId + '\'' +
                ", criticalityId='" + criticalityId + '\'' +
                ", assetId='" + assetId + '\'' +
                ", areaOriginId='" + areaOriginId + '\'' +
                ", areaId='" + areaId + '\'' +
                ", applicantId='" + applicantId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", typeEventId='" + typeEventId + '\'' +
                ", origId='" + origId + '\'' +
                '}';
    }

    // Keys follow the JSON property names used by the EMAS service
    public Map<String, Object> getMap(){

        Map<String,Object> mapToReturn = new HashMap<>();

        // Unlike output from the JSON mapper, null values are kept here as keys mapped to null.
        mapToReturn.put("bsId", this.ebsId);
        mapToReturn.put("description", this.titulo);
        mapToReturn.put("projectId", this.projectId);
        mapToReturn.put("descDetail", this.descripcion);
        mapToReturn.put("techId", this.techId);
        mapToReturn.put("obsoriginId", this.obsoriginId);
        mapToReturn.put("obsIdClientId", this.obsIdClientId);
        // Field obsIdAssetId goes out under the shorter key obsIdAsset, matching its
        // @JsonProperty.
        mapToReturn.put("obsIdAsset", this.obsIdAssetId);
        mapToReturn.put("criticalityId", this.criticalityId);
        mapToReturn.put("assetId", this.assetId);
        mapToReturn.put("areaOriginId", this.areaOriginId);
        mapToReturn.put("areaId", this.areaId);
        mapToReturn.put("applicantId", this.applicantId);
        mapToReturn.put("companyId", this.companyId);
        mapToReturn.put("typeEventId", this.typeEventId);
        mapToReturn.put("origId", this.origId);

        return mapToReturn;
    }

}
