package com.im.df.api.capabilities;

/**
 * A structure entity kept in a standard table of the chemical cartridge.
 */
public interface JChemCartridgeStandardCapability extends StructureEntityCapability {

    /**
     * @return the name of the cartridge index of the structure column
     */
    String getCartridgeIndexName();
}
