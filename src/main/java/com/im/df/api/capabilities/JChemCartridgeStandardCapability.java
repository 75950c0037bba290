package com.im.df.api.capabilities;

/**
 * A structure entity kept in a standard table of the chemical cartridge.
 */
public interface JChemCartridgeStandardCapability extends StructureEntityCapability {
}
