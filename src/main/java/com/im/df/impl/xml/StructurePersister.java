/*
 * Turns a chemical structure into the text content of an XML element and back. Writing appends the
 * structure's encoded molecule as one CDATA section under the storage node. Reading joins the text
 * and CDATA children of that node in document order and builds a MarvinStructure from the result.
 */
package com.im.df.impl.xml;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class StructurePersister extends BasicPersister<Structure> {

    @Override
    protected boolean canInstantiate( Class valueClazz ) {
        return super.canInstantiate( valueClazz ); 
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Only text and CDATA children count. Element and comment children are skipped, so a value
        // split across several text or CDATA nodes is joined back into one string.
        for( Node domNode=getStorage().getFirstChild(); domNode!=null; domNode=domNode.getNextSibling() ) {
            if ( domNode.getNodeType() == Node.TEXT_NODE ) {
                sb.append( ((Text)domNode).getTextContent() );
            }
            if ( domNode.getNodeType() == Node.CDATA_SECTION_NODE ) {
                String content = ((CDATASection)domNode).getData();
                sb.append(content);
            }
        }
        return new MarvinStructure(sb.toString());
    }

    @Override
    protected void writeElement() throws IOException {
        getStorage().appendChild(
                getStorage().getOwnerDocument().createCDATASection( ((Structure)getBean()).getEncodedMol() ) 
            );
    }
}
