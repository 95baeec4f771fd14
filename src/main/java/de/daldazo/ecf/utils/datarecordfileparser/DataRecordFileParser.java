/*
 * Parses an XML file into a DataRecordMessage with a Commons Digester rule set. The MESSAGE root
 * becomes the message, and each nested PARAMETER_DATA element becomes a DataRecordParameterData
 * that is filled from its attributes and body text and then added to the message. All parsing
 * happens in the constructor, and getMessage only returns the result, which is null if anything
 * failed.
 */
package de.daldazo.ecf.utils.datarecordfileparser;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class DataRecordFileParser {

    private static final Log LOG = LogFactory.getLog(DataRecordFileParser.class);

    private DataRecordMessage message = null;

    public DataRecordFileParser(String filePath) {

        try {

			Digester digester = getDigester();

            File f = new File(filePath);

            message = (DataRecordMessage) digester.parse(f);

        }

        catch (Exception e) {

			// Any exception, such as a missing file or malformed XML, is only logged, so callers
			// must check getMessage for null.
			LOG.error(e);
            message = null;

        }
    }

    private static Digester getDigester() throws ParserConfigurationException, SAXException {

		Digester digester = new Digester();

		digester.setValidating(false);

		// do not resolve external entities of the parsed file
		digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
		digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		String path = "MESSAGE";
		digester.addObjectCreate(path, DataRecordMessage.class);
		digester.addSetProperties(path);

		digester.addObjectCreate(path + "/RESULT/RESPONSE/DATA/PARAMETER_DATA", DataRecordParameterData.class);
		digester.addSetProperties(path + "/RESULT/RESPONSE/DATA/PARAMETER_DATA");
		// Runs when PARAMETER_DATA ends and hands the finished object to the enclosing message's
		// addParameterData.
		digester.addSetNext(path + "/RESULT/RESPONSE/DATA/PARAMETER_DATA", "addParameterData");

		// With one parameter, and addCallParam given index 0 and no attribute name, the element's
		// body text becomes the argument to setData.
		digester.addCallMethod (path + "/RESULT/RESPONSE/DATA/PARAMETER_DATA", "setData", 1);
		digester.addCallParam  (path + "/RESULT/RESPONSE/DATA/PARAMETER_DATA", 0);

        return digester;
    }

    public DataRecordMessage
    getMessage() {
        return message;
    }
}
