package com.im.df.api.chem;

/**
 * A chemical structure, stored as encoded text (SMILES or molfile).
 */
public interface Structure {

    /**
     * @return the structure as encoded text
     */
    String getEncodedMol();

    /**
     * @return the structure as the chemistry toolkit's object, read from the encoded text
     */
    Object getNative();

}
