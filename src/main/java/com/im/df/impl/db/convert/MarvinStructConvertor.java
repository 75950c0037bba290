/*
 * Turns values of many kinds into MarvinStructure objects and, when format options are given,
 * re-exports the structure as text in the requested format. The public convert first maps the
 * input through the private convert. If structure options are present, it then exports with
 * MolExporter and wraps the resulting text in a new structure. A result that is too long, or an
 * export failure, is reported through the optional message list rather than thrown.
 * MarvinStructure values are accepted outright; other values are accepted by trial conversion.
 */
package com.im.df.impl.db.convert;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.chemaxon.ijc.data.convertors.DataConvertorUtils;
import com.google.common.base.Strings;
import com.im.df.api.chem.MarvinStructure;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

final class MarvinStructConvertor extends AbstractConvertor {

    private static final Logger LOG = Logger.getLogger(MarvinStructConvertor.class.getName());

    public MarvinStructConvertor() {
    }

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        MarvinStructure ms = convert(o);
        // Without options of the structure-options type, or when the input maps to null, the
        // structure is returned unformatted.
        if ((ms != null) && (options instanceof DataConvertorOptions.MarvinStructConvertorOptions)) {
            final DataConvertorOptions.MarvinStructConvertorOptions msco =
                    (DataConvertorOptions.MarvinStructConvertorOptions) options;
            String formatted;
            try {
                formatted = MolExporter.exportToFormat(ms.getNative(), msco.getFormat());

                // A limit of zero or less disables this check, and exceeding the limit only adds a
                // message while the full text is still returned; for example, limit 100 with 150
                // exported characters adds a message quoting 150, 100, the format and the text.
                if (msco.getMolTextMaxLenght() > 0
                	&& formatted.length() > msco.getMolTextMaxLenght()
                	&& messages != null) {
                    messages.add(
                        NbBundle.getMessage(MarvinStructConvertor.class,
                        								 "MSG_MoleculeTextTooLong",
                        								new Object[] {
	                            formatted.length(),
	                            msco.getMolTextMaxLenght(),
	                            msco.getFormat(),
	                            formatted
	                        }));
                }
                return new MarvinStructure(formatted, true);

            } catch (IOException ioe) {
                // Falls back to the plain message when the localized one is null or empty, so the
                // error text is not left blank.
                String ioeMsg = ioe.getLocalizedMessage();
                if (Strings.isNullOrEmpty(ioeMsg)) { // I18N issue, might be null
                    ioeMsg = ioe.getMessage();
                }
                String msg = NbBundle.getMessage(
                    MarvinStructConvertor.class,
                    "MSG_MoleculeConversionError",
                    msco.getFormat(),
                    ioeMsg);
                LOG.log(Level.INFO, msg, ioe);
                if (messages != null) {
                    messages.add(msg);
                }
                // On export failure the unformatted structure from the first step is returned, so
                // the caller still gets a value.
                return ms;
            }
        }
        return ms;
    }

    /**
     * Maps the normalized input by type, in order: an existing MarvinStructure is returned as is,
     * a Molecule or Molecule array is wrapped, and text is wrapped as structure text.
     */
    private MarvinStructure convert(final Object o0) {
        Object o = DataConvertorUtils.normalizeValue(o0);
        if (o == null) {
            return null;
        }
        if (o instanceof MarvinStructure) {
            return (MarvinStructure) o;
        }
        if (o instanceof Molecule) {
            return new MarvinStructure((Molecule) o);
        }
        if (o instanceof Molecule[]) {
            return new MarvinStructure((Molecule[]) o);
        }
        if (o instanceof String) {
            return new MarvinStructure((String) o, true);
        }
        // Bytes are decoded with the platform default charset.
        if (o instanceof byte[]) {
            return new MarvinStructure(new String((byte[]) o), true);
        }
        // For any other array only the first element's toString is used, and an empty array or a
        // null first element gives null; for example, a String array {"C", "O"} becomes a
        // structure from "C".
        if (o.getClass().isArray()) {
            if (Array.getLength(o) == 0) {
                return null;
            }
            Object o1 = Array.get(o, 0);
            if (o1 == null) {
                return null;
            }
            return new MarvinStructure(o1.toString(), true);
        }
        // Any other non-null value falls back to its toString text.
        return new MarvinStructure(o.toString(), true);
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        if (value instanceof MarvinStructure) {
            return true;
        }
        return super.checkDataAcceptance(value, options);
    }

    /**
     * convert uses these options only if they implement the structure-options type.
     */
    @Override
    public Object createOptions() {
        return new MarvinStructConvertorOptionsImpl();
    }


}
