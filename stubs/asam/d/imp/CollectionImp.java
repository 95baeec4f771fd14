// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import asam.d.MCDAccessKey;
import asam.d.MCDAccessKeys;
import asam.d.MCDCollection;
import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbDiagComPrimitives;
import asam.d.MCDDbDiagService;
import asam.d.MCDDbDiagServices;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLogicalLink;
import asam.d.MCDDbLogicalLinks;
import asam.d.MCDDbParameter;
import asam.d.MCDDbParameters;
import asam.d.MCDDbPhysicalVehicleLinkOrInterface;
import asam.d.MCDDbPhysicalVehicleLinkOrInterfaces;
import asam.d.MCDDbProjectDescription;
import asam.d.MCDDbProjectDescriptions;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDDbVehicleConnectorPin;
import asam.d.MCDDbVehicleConnectorPins;
import asam.d.MCDDbVehicleInformations;
import asam.d.MCDError;
import asam.d.MCDErrors;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaceResource;
import asam.d.MCDInterfaceResources;
import asam.d.MCDInterfaces;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDValues;

/**
 * The one collection of the stand-in: items in order, each with a name. The nested classes give it
 * the type of each MCD collection.
 */
public class CollectionImp<T> implements MCDCollection {

	private final List<String> names = new ArrayList<>();
	private final List<T> items = new ArrayList<>();

	/** Fills the collection with the named items, in the map's order. */
	static <T, C extends CollectionImp<T>> C of(C collection, Map<String, ? extends T> items) {
		for (Map.Entry<String, ? extends T> e : items.entrySet()) {
			collection.add(e.getKey(), e.getValue());
		}
		return collection;
	}

	/** Fills the collection with the items, named by their index. */
	static <T, C extends CollectionImp<T>> C of(C collection, List<? extends T> items) {
		for (T item : items) {
			collection.add(String.valueOf(collection.getCount()), item);
		}
		return collection;
	}

	final void add(String name, T item) {
		names.add(name);
		items.add(item);
	}

	@Override
	public long getCount() {
		return items.size();
	}

	public T getItemByIndex(long index) throws MCDException {
		if (index < 0 || index >= items.size()) {
			throw MCDExceptionImp.error("index " + index + " out of range (" + items.size() + " items)");
		}
		return items.get((int) index);
	}

	public T getItemByName(String name) throws MCDException {
		final int index = names.indexOf(name);
		if (index < 0) {
			throw MCDExceptionImp.error("no item named '" + name + "'");
		}
		return items.get(index);
	}

	public String[] getNames() {
		return names.toArray(new String[0]);
	}

	/**
	 * In this stub every collection reports object type 0, whatever its kind, unlike the MCD-3D
	 * server, where each collection type reports its own object type.
	 */
	@Override
	public int getObjectType() {
		return 0;
	}

	public static final class AccessKeys extends CollectionImp<MCDAccessKey> implements MCDAccessKeys {
	}

	public static final class AsciiStrings extends CollectionImp<String> implements MCDDatatypeAsciiStrings {
	}

	public static final class DbDiagComPrimitives extends CollectionImp<MCDDbDiagComPrimitive>
			implements MCDDbDiagComPrimitives {
	}

	public static final class DbDiagServices extends CollectionImp<MCDDbDiagService> implements MCDDbDiagServices {
	}

	public static final class DbJobs extends CollectionImp<MCDDbJob> implements MCDDbJobs {
	}

	public static final class DbLogicalLinks extends CollectionImp<MCDDbLogicalLink> implements MCDDbLogicalLinks {
	}

	public static final class DbParameters extends CollectionImp<MCDDbParameter> implements MCDDbParameters {
	}

	public static final class DbRequestParameters extends CollectionImp<MCDDbRequestParameter>
			implements MCDDbRequestParameters {
	}

	public static final class DbPhysicalVehicleLinkOrInterfaces extends CollectionImp<MCDDbPhysicalVehicleLinkOrInterface>
			implements MCDDbPhysicalVehicleLinkOrInterfaces {
	}

	public static final class DbVehicleConnectorPins extends CollectionImp<MCDDbVehicleConnectorPin>
			implements MCDDbVehicleConnectorPins {
	}

	public static final class DbProjectDescriptions extends CollectionImp<MCDDbProjectDescription>
			implements MCDDbProjectDescriptions {
	}

	public static final class DbVehicleInformations extends CollectionImp<MCDDbVehicleInformation>
			implements MCDDbVehicleInformations {
	}

	public static final class InterfaceResources extends CollectionImp<MCDInterfaceResource>
			implements MCDInterfaceResources {
	}

	public static final class Errors extends CollectionImp<MCDError> implements MCDErrors {
	}

	public static final class Interfaces extends CollectionImp<MCDInterface> implements MCDInterfaces {
	}

	public static final class RequestParameters extends CollectionImp<MCDRequestParameter>
			implements MCDRequestParameters {
	}

	public static final class ResponseParameters extends CollectionImp<MCDResponseParameter>
			implements MCDResponseParameters {
	}

	public static final class Responses extends CollectionImp<MCDResponse> implements MCDResponses {
	}

	public static final class Results extends CollectionImp<MCDResult> implements MCDResults {
	}

	public static final class TextTableElements extends CollectionImp<MCDTextTableElement>
			implements MCDTextTableElements {
	}

	public static final class Values extends CollectionImp<MCDValue> implements MCDValues {
	}
}
