/*
 * Abstract base that turns one data group's field bytes into a list of field descriptions, using
 * the CSV definition table that CSVDefinitionBloc returns for the group number. Each constructor
 * resolves the group number, either given directly or looked up from a name through the
 * IDefinitionBlock service, and then loads the CSV. Subclasses call fieldValid once per field in
 * reading order, and each call appends one BlocDescription, so every index accessor refers to that
 * reading order. The static FIELD_MODE is shared by all groups and is read at call time, so it
 * decides whether getField and toString show raw or explicit text.
 */
package melmevan.SSVFunction;

import melmevan.core.Console;
import melmevan.exception.BlockStructureException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.csv.CSVFile;
import melmevan.service.IDefinitionBlock;
import melmevan.service.ServiceManager;
import melmevan.structure.DefinitionBloc;
import melmevan.structure.TypeData;
import melmevan.util.ByteArray;
import melmevan.util.ByteUtils;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SSVDataGroup {
    /**
     * Caps how many bytes of a multi-byte binary field are turned into text; a 20000-byte field
     * prints only its first 10240 bytes, while its label still says 20000 octets.
     */
    public  static int MAXPRINTBLOC = 10 * 1024;

    int numGroup;
    CSVFile<? extends DefinitionBloc> csv;
    static FieldMode FIELD_MODE = FieldMode.RAW;

    protected SSVDataBlockSeq blockSeq;
    ArrayList<BlocDescription> blockDesc;
    String groupid = "";

    /**
     * The CSV must be loaded first, because the list capacity comes from its line count and the
     * group id comes from its title.
     */
    SSVDataGroup(int num) throws ExceptionMelmevan {
        numGroup = num;
        lireCSV();
        blockDesc = new ArrayList<BlocDescription>(csv.getDataLignesCSV().size());
        groupid = csv.getTitre();
    }

    SSVDataGroup(String group) throws ExceptionMelmevan {
        // The name is resolved to a number through the service registry, and groupid keeps the
        // given name rather than the CSV title.
        IDefinitionBlock blockService = (IDefinitionBlock) ServiceManager.getInstance().get(IDefinitionBlock.class);
        numGroup = blockService.getBlock(group);
        lireCSV();
        blockDesc = new ArrayList<BlocDescription>(csv.getDataLignesCSV().size());
        groupid = group;
    }

    void lireCSV() throws ExceptionMelmevan {
        csv = CSVDefinitionBloc.getInstance().getCSV(numGroup);
    }

    /**
     * Returns false only for an empty mandatory field, which is reported on the console and not
     * thrown. Non-empty data that fails the type check throws. Every path that does not throw
     * appends exactly one BlocDescription, invalid fields included, so indices stay aligned with
     * the fields read.
     */
    boolean fieldValid(byte[] data, int fieldLength, DefinitionBloc ligne) throws BlockStructureException {
        TypeData fieldType = ligne.getType();
        boolean obligatoire = ligne.isObligatoire(), valid = false;
        int lg_min = ligne.getLgmin(), lg_max = ligne.getLgmax();
        String explValue = "", rawValue = "";

        if (fieldLength == 0 && obligatoire) {
            String message = new String("Erreur de lecture : Groupe n° " + numGroup + "champ: " + ligne.getId()
                    + "\n");

            message += "Champ obligatoire manquant";
            Console.printSSV(message);
            explValue = "Champ absent (obligatoire)";
        }

        else if (fieldLength == 0) {
            explValue = "Champ absent (facultatif)";
            valid = true;
        }

        else {
            if (!fieldType.valid(data, lg_min, lg_max)) {
                String message = new String("Erreur de lecture : Groupe n° " + numGroup + " champ :  " + ligne.getId()
                        + "\n");

                message += "Champ non valide - type : " + fieldType + " - taille : "
                        + (data == null ? " - null" : data.length + " - valeur : " + StringUtils.convertIsoLatin(data));
                throw new BlockStructureException(message, null);
            }

        	
			switch (fieldType) {
				case B:
					if  (fieldLength == 1) {
						// A one-byte binary field becomes "Num:" followed by ByteUtils.byteToInt
						// of its byte, and this text serves as both the raw and the explicit
						// value.
						explValue = new StringBuilder().append("Num:").append(ByteUtils.byteToInt(data[0])).toString();
						rawValue = explValue;
					}

					else {
						ByteArray ba = (fieldLength < MAXPRINTBLOC) ? new ByteArray(data) : new ByteArray(data).getByteArray(0, MAXPRINTBLOC);
						explValue = new StringBuilder().append("Binaire ").append(fieldLength).append(" octets").toString();
						// The explicit text is only the size label, and the raw text appends the
						// printable bytes after a colon.
						rawValue = new StringBuilder().append(explValue).append(":").append(ba.convertToString()).toString();
					}
					valid = true;
					break;

				case E:
					rawValue = StringUtils.convertIsoLatin(data);
					valid = true;
					explValue = rawValue;
					break;
				
				default:
					rawValue = StringUtils.convertIsoLatin(data);
					explValue = rawValue;
					valid = true;
					break;
			}
        }

        blockDesc.add(new BlocDescription(ligne, data, rawValue, explValue));
        return valid;
    }

    /**
     * Returns true when no byte equals delimCode, and true for an empty array.
     */
    boolean checkDelim(byte[] data, byte delimCode) {
        for (byte b : data) {
            if (b == delimCode)
                return false;
        }
        return true;
    }

    /**
     * The result depends on the global FIELD_MODE, and placeholder entries return null.
     */
    public String getField(int indice) {
        return blockDesc.get(indice).getFieldValue();
    }

    public String getRawField(int indice) {
        return blockDesc.get(indice).getFieldRawValue();
    }

    public String getExplField(int indice) {
        return blockDesc.get(indice).getFieldExplValue();
    }

    public String getBinField(int indice) {
        return blockDesc.get(indice).getFieldExplValue();
    }

    public int nbField() {
        return blockDesc.size();
    }

    public int getNumGroup() {
        return numGroup;
    }

    public String getGroupID() {
        return groupid;
    }
    
    public byte[] getRawDataField(int indice){
    	return blockDesc.get(indice).getData();
    }

    /**
     * Always uses raw values whatever the mode is; entries with a null value print only their id
     * and a colon.
     */
    public String getLogString() {
        StringBuilder out = new StringBuilder();
        out.append("ID:") .append(numGroup).append("\n");
        for (BlocDescription ligne : blockDesc) {
            DefinitionBloc defData = ligne.getFieldDef();
            String value = ligne.getFieldRawValue();
            out.append(defData.getId()).append(":");
            if (value != null) {
                out.append(value);
            }
            out.append("\n");
        }
        return out.toString();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("===============\n").append("Groupe n° ") .append(numGroup).append("\n===============\n");
        for (BlocDescription ligne : blockDesc) {
            DefinitionBloc defData = ligne.getFieldDef();
            String value = ligne.getFieldValue();
            out.append(defData.getId()).append(": ");
            if (value != null) {
                out.append(value);
            }
            out.append("\n");
        }
        return out.toString();

    }

    /**
     * The group counter restarts for each list, while the field counter runs across groups; if
     * group 1 has 3 fields, the first field of group 2 is numbered 4.
     */
    public static void printFields(List<? extends SSVDataGroup> lst) {
        int group = 0, nbFields = 0, n;
        if (lst == null) {
            return;
        }
        for (SSVDataGroup grp : lst) {
            ++group;
            Console.printSSV("\n=========" + group + "\n" + grp.getNumGroup() + "\n=========\n");
            for (n = 0; n < grp.nbField(); n++) {
                Console.printSSV(++nbFields + " - " + grp.getField(n));
            }
        }
    }

    public static class BlocDescription {
        private DefinitionBloc fieldDef;
        private String strExplField;

        private String strRawField;
        private byte[] binaryData;
        
        /**
         * Builds a placeholder whose texts and data are all null, used to pad missing occurrences.
         */
        public BlocDescription(DefinitionBloc ligne) {
            fieldDef = ligne;
        }
        
        public BlocDescription(DefinitionBloc ligne, byte[] data, String rawValue, String explValue) {
            fieldDef = ligne;
            strRawField = rawValue;
            strExplField = explValue;
            binaryData = data;
        }
        
        public void setRawFieldValue(String value) {
            strRawField = value;
        }

        public DefinitionBloc getFieldDef() {
            return fieldDef;
        }

        public String getFieldExplValue() {
            return strExplField;
        }

        public String getFieldRawValue() {
            return strRawField;
        }

        public byte[] getData() {
        	return binaryData;
        }
        
        public void setBinaryData(byte[] newData) {
        	binaryData = newData;
        }
        /**
         * Reads the static mode on every call, so changing the mode also changes the output of
         * groups that were already parsed.
         */
        public String getFieldValue() {
            switch (FIELD_MODE) {
            case RAW:
                return getFieldRawValue();

            case EXPLICIT:
                return getFieldExplValue();
            }
            return "";
        }
    }

    public enum FieldMode {
        RAW("Raw"), EXPLICIT("Expl");

        private String mode;

        FieldMode(String s) {
            mode = s;
        }

        public final String getMode() {
            return mode;
        }
    }
}
