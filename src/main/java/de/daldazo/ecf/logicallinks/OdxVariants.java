package de.daldazo.ecf.logicallinks;

import asam.d.MCDAccessKey;
import asam.d.MCDException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds variant names in order with no two equal ignoring case. A name put at the front goes
 * first; all others keep the order they were added in.
 */
public class OdxVariants {

	/**
	 * Logger
	 */
	private static final Log LOG = LogFactory.getLog(OdxVariants.class);

	/**
	 * Stores the selected base, application and function group variants.
	 */
	@Nonnull
	private List<String> odxVariants = new ArrayList<String>();

	/**
	 * Constructor for implicit default constructor syntax
	 */
	public OdxVariants() {
		super();
	}

	/**
	 * Getter for all set ODX variants
	 * 
	 * @return all set ODX variants as unmodifiable list
	 */
	@Nonnull
	public List<String> getOdxVariantNames() {
		// This is a read-only view, not a copy. It follows adds and resets on the same list. A
		// view taken before addOdxVariantNameAtFirstElement still refers to the replaced list.
		return Collections.unmodifiableList(odxVariants);
	}

	/**
	 * Add a new ODX variant to the list of ODX variants.
	 * <p>
	 * If the variant already exists (ignoring case), it won't be added.
	 * </p>
	 * 
	 * @param selectedVariant
	 *            ODX variant name that should be added
	 */
	protected void addOdxVariantName(@Nonnull String selectedVariant) {

		// Case-insensitive scan: once "Abc" is stored, a later "ABC" is ignored and the first
		// spelling stays.
		for (int i = 0; i < odxVariants.size(); ++i) {
			final String element = odxVariants.get(i);
			if (element.equalsIgnoreCase(selectedVariant)) {
				return;
			}
		}

		odxVariants.add(selectedVariant);
	}

	/**
	 * Add a new ODX variant to the list of ODX variants at first element, the
	 * following elements are moved one position to the end.
	 * <p>
	 * If the variant already exists (ignoring case), it won't be added.
	 * </p>
	 * 
	 * @param selectedVariant
	 *            ODX variant name that should be added
	 */
	protected void addOdxVariantNameAtFirstElement(
			@Nonnull String selectedVariant) {
		String element;

		//
		// If the variant is in list already, do not add
		//
		for (int i = 0; i < odxVariants.size(); ++i) {
			element = odxVariants.get(i);
			if (element.equalsIgnoreCase(selectedVariant)) {
				return;
			}
		}

		//
		// Save all elements in a helper list
		//
		List<String> odxVariantsHelp = new ArrayList<String>();
		// The copy lets a fresh list start with the new name, e.g. [A, B] plus C gives [C, A, B].
		for (int i = 0; i < odxVariants.size(); ++i) {
			element = odxVariants.get(i);
			odxVariantsHelp.add(element);
		}

		//
		// Clear list and add elements in the new order.
		//
		odxVariants = new ArrayList<String>();
		// First element
		odxVariants.add(selectedVariant);
		//
		// Add the other ones after first element
		//
		for (int i = 0; i < odxVariantsHelp.size(); ++i) {
			odxVariants.add(odxVariantsHelp.get(i));
		}
	}

	/**
	 * Deletes all collected FunctionGroup, BaseVariant and ApplicationVariant
	 * names.
	 */
	protected void resetOdxVariantNames() {
		// Clears in place, so earlier views of this list become empty too.
		this.odxVariants.clear();
	}

	/**
	 * Return Variant Name
	 * 
	 * @param mcdAccessKey
	 *            Access key that is used
	 * @return Name as String, empty if no access key is given
	 * @throws MCDException
	 */
	@Nonnull
	protected static String getVariantNameByAccessKey(
			@CheckForNull MCDAccessKey mcdAccessKey) throws MCDException {
		// A null key yields "", never null.
		String variantName = "";
		if (mcdAccessKey != null) {

			final String accessKey = mcdAccessKey.getString();
			LOG.info("AccessKey = <" + accessKey + ">");

			final int locationType = mcdAccessKey.getLocationType();

			// Only the three listed location types pick a specific name. Any other type logs a
			// warning and falls back to the whole access key string.
			switch (locationType) {

			// base variant
			case 257:
				variantName = mcdAccessKey.getEcuBaseVariant();
				break;

			// ECU variant
			case 258:
				variantName = mcdAccessKey.getEcuVariant();
				break;

			// functional group
			case 259:
				variantName = mcdAccessKey.getFunctionalGroup();
				break;

			default:
				LOG.warn("Location type = <" + locationType + ">");
				variantName = mcdAccessKey.getString();
			}
		}
		return variantName;
	}
}
