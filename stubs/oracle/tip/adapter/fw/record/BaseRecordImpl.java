/* Stand-in for the host's base message record: a JCA record that also carries the diagnostic context. */
package oracle.tip.adapter.fw.record;

import javax.resource.cci.Record;

import oracle.tip.adapter.api.DiagnosticContext;

/**
 * Defines no equals or hashCode, so records compare by identity even though the JCA Record
 * interface declares both.
 */
public abstract class BaseRecordImpl implements Record {

    private static final long serialVersionUID = 1L;

    private String recordName;
    private String recordShortDescription;
    private transient DiagnosticContext diagnosticContext;

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String name) {
        this.recordName = name;
    }

    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    public void setRecordShortDescription(String description) {
        this.recordShortDescription = description;
    }

    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }

    public void setDiagnosticContext(DiagnosticContext diagnosticContext) {
        this.diagnosticContext = diagnosticContext;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
