/*
 * Models one tuning target: the inherited frequency plus symbol rate, polarization, FEC, delivery
 * system and modulation, where a zero symbol rate or a null enum means unset. Constructors and
 * setters take either enum values or integer indexes, which are turned into enums by each type's
 * from or decode method. Callers fill the fields in, check isEmpty or readyForLock, and render the
 * result through toXmlString, toString or toInfoString. equals and hashCode cover every field,
 * while isSame ignores FEC and modulation. resetSomeParameters and lostCarrier each clear a
 * different subset of fields.
 */
package com.eltenex.base;

import java.util.Formatter;
import java.util.Locale;

public class Transponder extends BaseTransponder {
    static private final String TAG = "Transponder";
    private int symbolRate;
    private Polarization polarization;
    private Fec fec;
    private DvbSystem system;
    private DvbModulation modulation;


    /**
     * Converts each index through its enum's from method; symbol rate goes through setSymbolRate
     * so a negative value becomes 0.
     */
    public Transponder (int frequency, int symbolRate, int polarizationIndex, int fecIndex, int systemIndex, int modulationIndex) {
        super(frequency);
        this.setSymbolRate(symbolRate);
        this.polarization = Polarization.from(polarizationIndex);
        this.fec = Fec.from(fecIndex);
        this.system = DvbSystem.from(systemIndex);
        this.modulation = DvbModulation.from(modulationIndex);
    }

    /**
     * Leaves modulation null, so toXmlString omits its attribute until setModulation is called.
     */
    public Transponder (int frequency, int symbolRate, Polarization polarization, Fec fec, DvbSystem system) {
        super(frequency);
        this.setSymbolRate(symbolRate);
        this.polarization = polarization;
        this.fec = fec;
        this.system = system;
        modulation = null;
    }

    private Transponder() {
        super(0);
    }
    @SuppressWarnings("unused")
    public Transponder (int frequency) {
        super(frequency);
    }
    /**
     * Copies every field by assignment, the frequency through the inherited setter, so the enum
     * references are shared with the source.
     */
    public Transponder (Transponder transponder) {
        this.setFrequency(transponder.getFrequency());
        this.symbolRate = transponder.symbolRate;
        this.polarization = transponder.polarization;
        this.fec = transponder.fec;
        this.system = transponder.system;
        this.modulation = transponder.modulation;
    }
    /**
     * Passes index 0 for FEC and modulation, so those fields get whatever Fec.from(0) and
     * DvbModulation.from(0) return.
     */
    @SuppressWarnings("unused")
    public Transponder(int frequency, int symbolRate, int polarizationIndex, int systemIndex) {
        this(frequency, symbolRate, polarizationIndex, 0, systemIndex, 0);
    }


    public static Transponder createTransponder() {
        return new Transponder();
    }

    public int getSymbolRate() {
        return symbolRate;
    }

    /**
     * Clamps to zero or above: -100 becomes 0, 27500 stays 27500. Zero is the unset value that
     * isEmpty, readyForLock and toString test for.
     */
    public void setSymbolRate(int symbolRate) {
        this.symbolRate = (symbolRate>0) ? symbolRate : 0;
    }

    public void setPolarization(int polarizationIndex) {
        this.polarization = Polarization.from(polarizationIndex);
    }

    public void setPolarization(Polarization polarization) {
        this.polarization = polarization;
    }

    public Polarization getPolarization() {
        return polarization;
    }

    public Fec getFec() {
        return fec;
    }

    public void setFec(int fecIndex) {
        this.fec = Fec.from(fecIndex);
    }

    public void setFecInner (String fecStr) {
        this.fec = Fec.decode(fecStr);
    }

    public void setSystem(int systemIndex) {
        this.system = DvbSystem.from(systemIndex);
    }

    public void setSystem(DvbSystem system) {
        this.system = system;
    }

    public DvbSystem getSystem() {
        return this.system;
    }

    public void setModulation(DvbModulation mod) {
        modulation = mod;
    }


    public DvbModulation getModulation() {
        return modulation;
    }

    public void setModulation(int modulationIndex) {
        this.modulation = DvbModulation.from(modulationIndex);
    }

    @Override
    public String toXmlString() {
        // The literal 000 after each number multiplies by 1000 in text, so frequency 11766 and
        // symbol rate 27500 come out as 11766000 and 27500000. Each null enum drops its attribute,
        // and the rest are appended in the order polarization, FEC, system, modulation.
        return String.format(Locale.getDefault(), "\t\t<transponder frequency=\"%.0f000\" symbol_rate=\"%d000\"%s%s%s%s />\n",
                getFrequency(),
                symbolRate,
                polarization==null ? "" : polarization.toXmlString(),
                fec==null ? "" : fec.toXmlString(),
                system==null ? "" : system.toXmlString(),
                modulation==null ? "" : modulation.toXmlString());
    }


    @Override
    public String toString() {
       // Pads short symbol rates: 0 prints a single space, 9000 becomes " 9000" through
       // char-plus-string concatenation, and 27500 prints as is.
       return String.format(Locale.getDefault(), "%5.0f %s %s %s",
                getFrequency(),
                polarization==null ? "" :  polarization.toString() ,
                (symbolRate==0 ) ? " " : (symbolRate < 10000) ? ' ' + String.valueOf(symbolRate) : symbolRate,
                system!=null ? system.toString() :  "");

    }

    @Override
    public String toInfoString(float tp_frequency, int precision) {
        StringBuilder stringBuilder = new StringBuilder();

        // The pattern is built from precision, so precision 2 gives %5.2f and 11766.5 prints as
        // 11766.50; a tp_frequency of 0 or less prints nothing.
        String f = "%5." + precision + "f";
        if (tp_frequency >0)
            new Formatter(stringBuilder).format(f, tp_frequency);

        // An empty transponder only gets the unit, giving for example "11766MHz"; otherwise
        // polarization, symbol rate and system follow, each after one space, with blanks for null
        // enums.
        if ( !isEmpty()  ) {

            stringBuilder.append(" ");

            stringBuilder.append( polarization==null ? "" :  polarization.toString()  );

            stringBuilder.append(" ");
            stringBuilder.append(symbolRate);

            stringBuilder.append(" ");
            stringBuilder.append(system!=null ? system.toString() :  "");

        } else {
            stringBuilder.append("MHz");
        }

        return stringBuilder.toString();
    }

    @Override
    public boolean isEmpty() {
        // A zero in either field counts as empty, so a transponder whose rate was reset is empty
        // even with a frequency.
        return (getFrequency() ==0 || symbolRate == 0);
    }

    @Override
    public void resetSomeParameters() {
        symbolRate = 0;
        this.system = null;
        this.modulation = null;
        fec = null;

    }

    @Override
    public boolean equals(Object o) {
        // Enums are compared by identity and inherited fields through super.equals; hashCode mixes
        // the same five fields so equal transponders hash alike.
        if (this == o) return true;
        if (!(o instanceof Transponder)) return false;
        if (!super.equals(o)) return false;

        Transponder that = (Transponder) o;

        if (symbolRate != that.symbolRate) return false;
        if (polarization != that.polarization) return false;
        if (fec != that.fec) return false;
        if (system != that.system) return false;
        return modulation == that.modulation;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + symbolRate;
        result = 31 * result + (polarization != null ? polarization.hashCode() : 0);
        result = 31 * result + (fec != null ? fec.hashCode() : 0);
        result = 31 * result + (system != null ? system.hashCode() : 0);
        result = 31 * result + (modulation != null ? modulation.hashCode() : 0);

        return result;
    }

    @Override
    public boolean isSame(BaseTransponder baseTransponder) {
        if (!(baseTransponder instanceof Transponder)) return false;

        Transponder transponder = (Transponder)baseTransponder;
        if (this.getFrequency()!=transponder.getFrequency()) return false;
        if (this.symbolRate!= transponder.symbolRate)  return false;
        if (this.polarization!= transponder.polarization)  return false;
        return this.system == transponder.getSystem();
    }

    @Override
    public float getBandwidthMhz() {
        return this.symbolRate /1000f;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean readyForLock() {
        if (getFrequency() ==0 ) return false;
        if (getSymbolRate()==0) return false;

        return getSystem()!=null;
    }

    public boolean isValid() {
        return true;
    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    public void flipPolarization() {
        if (getPolarization()!=null) {
            switch (getPolarization()) {
                case H: setPolarization(Polarization.V); break;
                case V: setPolarization(Polarization.H); break;
                case R: setPolarization(Polarization.L); break;
                case L: setPolarization(Polarization.R); break;
            }
        }
    }

    /**
     * Clears only FEC and modulation; the null argument binds to the DvbModulation overload
     * because the int overload cannot take null.
     */
    public void lostCarrier() {
        this.fec = null;
        this.setModulation(null);
    }

    public boolean needCircular() {
        return polarization == Polarization.L || polarization == Polarization.R;
    }
}
