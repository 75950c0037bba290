package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;

/**
 * Options of the structure convertor: the format structures are exported to and the longest text
 * that is not warned about.
 */
public class MarvinStructConvertorOptionsImpl implements DataConvertorOptions.MarvinStructConvertorOptions {

    /**
     * Structures are exported as mol until another format is set.
     */
    private String format = "mol";
    /**
     * Zero until a limit is set; the getter returns the value as stored.
     */
    private int molTextMaxLenght;

    public MarvinStructConvertorOptionsImpl() {
    }

    @Override
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public int getMolTextMaxLenght() {
        return molTextMaxLenght;
    }

    public void setMolTextMaxLenght(int molTextMaxLenght) {
        this.molTextMaxLenght = molTextMaxLenght;
    }
}
