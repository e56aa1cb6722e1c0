/*
 * Loads MdmProperties from a YAML file whose path is given by the mdm.custom.properties.dir system
 * property. SnakeYAML is given type descriptions naming AppProperty, MatchingType and
 * PropagationProperties as the parameter types of the apps, userIdentification and
 * propagationProperties properties. The loaded object is logged and returned. If the file cannot
 * be opened or read, the error is logged and the method returns null.
 */
package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MatchingType;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;
import es.zalsavik.mdm.utils.model.properties.PropagationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class MdmPropertiesUtils {

	private MdmPropertiesUtils() {
	}

	private static final String MDM_PROPERTIES = "mdm.custom.properties.dir";
	private static final Logger logger = LoggerFactory.getLogger(MdmPropertiesUtils.class.getName());

	/**
	 * Lee el fichero property de la
	 * ruta de la variable -Dmdm.custom.properties.dir.
	 * @return Clase MdmProperty con todas las propiedades cargadas.
	 */
	public static MdmProperties initializePropertiesImport() {
		String path = null;
		Constructor constructor = new Constructor(MdmProperties.class);

		TypeDescription apps = new TypeDescription(MdmProperties.class);
		apps.addPropertyParameters("apps", AppProperty.class);
		constructor.addTypeDescription(apps);

		TypeDescription userIdentification = new TypeDescription(MdmProperties.class);
		userIdentification.addPropertyParameters("userIdentification", MatchingType.class);
		constructor.addTypeDescription(userIdentification);

		TypeDescription propagationProperties = new TypeDescription(MdmProperties.class);
		propagationProperties.addPropertyParameters("propagationProperties", PropagationProperties.class);
		constructor.addTypeDescription(propagationProperties);

		try {
			// If the property is unset, path is null and new File(null) throws
			// NullPointerException, which the IOException handler below does not catch.
			path = System.getProperty(MDM_PROPERTIES);

			Yaml yaml = new Yaml(constructor);
			File file = new File(path);
			MdmProperties mdmProperties;
			try (InputStream inputStream = new FileInputStream(file)) {
				// An empty file makes load return null, so the toString call on the next line
				// throws NullPointerException.
				mdmProperties = yaml.load(inputStream);
			}
			LoggerUtils.createLog(logger, "MDM PROPERTIES" + mdmProperties.toString(), MdmLogLevel.DEBUG);
			return mdmProperties;

		} catch (IOException e) {
			// DEBUG is passed whatever level the rest of the application uses, so this message
			// goes out at both debug and info.
			LoggerUtils.createLog(logger, "ERROR: NO SE HA ENCONTRADO EL FICHERO EN: " + path, MdmLogLevel.DEBUG);
			return null;
		}
	}
}
