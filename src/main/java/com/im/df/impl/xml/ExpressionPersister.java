/*
 * Writes a query term expression as its operator, a collection of operands and an optional options
 * map, and rebuilds it on reading through DFTermsFactory. Before writing, value terms are wrapped
 * in ValueHolder, field terms become their DFField and count terms become a CountStarHolder;
 * reading unwraps these again. For AND/OR operators the operands are passed on as they are; for
 * other operators the first operand decides between a field expression and a COUNT(*) expression,
 * and the rest are its values.
 */
package com.im.df.impl.xml;

import com.google.common.collect.Lists;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

/**
 * Persists query term expressions: the operator, its operands and options.
 */
public class ExpressionPersister extends BasicPersister<DFTermExpression> {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String ENTRY = "entry";
    private static final String OPERANDS = "operands";
    private static final String OPERATOR = "operator";
    private static final String OPTIONS = "options";

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected boolean canInstantiate(Class valueClazz) {
        // Returning false here fits readElement, which always builds the expression through
        // DFTermsFactory and never fills a prototype.
        return false;
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        DFOperator oper = (DFOperator) readObjectStatic(DFOperator.class, OPERATOR, null);
        // A LinkedList is used so that readElement can take the leading operand off with
        // removeFirst.
        LinkedList col = (LinkedList) readCollection(null, null, OPERANDS, null, new LinkedList());
        // ValueHolder wrappers are removed before the operands reach the factory.
        unmarshallValues(col);

        Lookup context = getContext();
        // The operator is put in front of the existing context before the options are read, so
        // readers of option entries can look it up; the earlier context stays reachable behind it
        // in the ProxyLookup.
        setContext(new ProxyLookup(Lookups.fixed(oper), context));

        final Map<String, Object> options = (Map) readMap(null, String.class, null, OPTIONS, ENTRY, new HashMap<String, Object>());
        if (Operators.isAndOr(oper)) {
            return DFTermsFactory.createExprAndOr(oper, col, options);
        } else { // EXPRESSION with referenced field, operator and values
            Object first = col.removeFirst();
            // A null first operand is handled on the field path, where it is reported as a missing
            // referenced field.
            if (first == null || first instanceof DFField) {
                DFField field = (DFField) first;
                // relationship or field that is not existing -> throw exception
                if (field == null) {
                    throw new DFItemReferenceException(null, DFField.class, 
                            NbBundle.getMessage(ExpressionPersister.class, "ERR_MissingReferencedField"));
                }
                // After the field is removed, the remaining operands become the expression's
                // values.
                return DFTermsFactory.createFieldOperatorValueExpr(oper, field, options, col.toArray());
            } else { // COUNT(*) with relationship and values
                DFRelationship.Direction[] dirs = null;
                if (first instanceof CountStarHolder) {
                    CountStarHolder csh = (CountStarHolder)first;
                    List<DFRelationship.Direction> l = csh.getPathFromRoot();
                    // A stored path is used directly; otherwise a single relationship direction is
                    // recovered from the holder's source and destination fields.
                    if (l != null) {
                        dirs = (DFRelationship.Direction[]) l.toArray(new DFRelationship.Direction[l.size()]);
                    } else {
                        // Checks every relationship that uses destField and keeps the reverse
                        // direction whose destination and source match the holder; if several
                        // match the last one wins, and if none match dirs stays null.
                        List<DFRelationship> d = DIFUtilities.findUsages(csh.destField);
                        for (DFRelationship rel : d) {
                            DFRelationship.Direction rev = rel.getReverse();
                            if (rev.getDestField().equals(csh.destField) &&
                                rev.getSrcField().equals(csh.srcField)) {
                                dirs = Lists.newArrayList(rev).toArray(new DFRelationship.Direction[1]);
                            }
                        }
                    }
                } else {
                    // Any other first operand is taken to be a list of relationship directions.
                    ArrayList<DFRelationship.Direction> al = (ArrayList<DFRelationship.Direction>) first;
                    dirs = al.toArray(new DFRelationship.Direction[al.size()]);
                }
                return DFTermsFactory.createCountStarExpr(dirs, oper, options, col.toArray());
            }
        }
    }
    
    /**
     * Replaces each ValueHolder in the list with its wrapped value through ListIterator.set, so
     * the list keeps its size and order and other elements stay unchanged.
     */
    private void unmarshallValues(List l) {
        ListIterator li = l.listIterator();
        while (li.hasNext()) {
            Object o = li.next();
            if (o instanceof ValueHolder) {
                li.set(((ValueHolder) o).getValue());
            }
        }
    }

    @Override
    protected void writeElement() throws IOException {
        DFOperator oper = getBean().getOperator();

        writeObjectStatic(OPERATOR, oper);

        Map<String, Object> options = getBean().getOptions();

        // The operands are copied into a new list so the replacements below leave the bean's own
        // operand list untouched.
        ArrayList<Object> al = new ArrayList(getBean().getOperands());
        ListIterator listit = al.listIterator();
        while (listit.hasNext()) {
            Object o = listit.next();
            if (o instanceof DFTermValue) {
                listit.set(new ValueHolder(((DFTermValue) o).getValue()));
            } else if (o instanceof DFTermField) {
                listit.set(((DFTermField) o).getField());
            } else if (o instanceof DFTermCount) {
                DFTermCount dftc = (DFTermCount) o;
                // Only the path from the root is kept for a count term; srcField and destField
                // stay unset in what is written.
                listit.set(new CountStarHolder(Arrays.asList(dftc.getPathFromRoot())));
            }
        }
        writeCollection(null, OPERANDS, null, al);
        // With null options no options map is written at all.
        if (options != null) {
            writeMap(String.class, null, OPTIONS, ENTRY, options);
        }
    }
    
    /**
     * Holds a COUNT(*) operand's relationship path, or the source and destination fields from
     * which readElement recovers a single direction when the path is null.
     */
    public static class CountStarHolder {
        private List<DFRelationship.Direction> pathFromRoot;
        private DFField srcField;
        private DFField destField;

        public CountStarHolder() {
        }

        
        public CountStarHolder(List<DFRelationship.Direction> pathFromRoot) {
            this.pathFromRoot = pathFromRoot;
        }

        public List<DFRelationship.Direction> getPathFromRoot() {
            return pathFromRoot;
        }

        public void setPathFromRoot(List<DFRelationship.Direction> pathFromRoot) {
            this.pathFromRoot = pathFromRoot;
        }

        public void setSrcField(DFField srcField) {
            this.srcField = srcField;
        }

        public void setDestField(DFField destField) {
            this.destField = destField;
        }
        
        public DFField getDestField() {
            return destField;
        }

        public DFField getSrcField() {
            return srcField;
        }
        
        
    }

    /**
     * Wraps a term's raw value so it travels through the operand collection as its own object and
     * can be told apart from fields and paths when read back.
     */
    public static class ValueHolder {
        private Object value;

        public ValueHolder() {
        }

        public ValueHolder(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
    
}
