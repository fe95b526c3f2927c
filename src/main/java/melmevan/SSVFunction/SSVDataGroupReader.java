/*
 * Reads a run of data groups from an SSVDataBlockSeq and can write them back as text or as a
 * "|"-delimited segment. readGroupSeqStopAt builds one reader per block, and parseDataBlock drives
 * prepareGroupExt, which walks the CSV definitions, expands repeated sections from counter fields
 * and calls the overridden fieldValid for each field read. For group 2 that override replaces the
 * stored binary data with decimal text. bFillMaxOcc and FIELD_MODE are static and affect every
 * reader, while convertBin and maxLengthBinaryField belong to one instance and are used only by
 * writeDataSegment.
 */
package melmevan.SSVFunction;

import melmevan.core.Console;
import melmevan.exception.BlockStructureException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.csv.ICSVFile;
import melmevan.filemanager.csv.LineCSVFile;
import melmevan.structure.DefinitionBloc;
import melmevan.structure.DefinitionBlocExt;
import melmevan.structure.TypeData;
import melmevan.util.ByteArray;
import melmevan.util.ByteUtils;
import melmevan.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class SSVDataGroupReader extends SSVDataGroup {
	private static final boolean DEBUG = false;
 
	protected int nbBytesRead, nbFieldsRead;
	private static boolean bFillMaxOcc = true;
	int maxLengthBinaryField = Integer.MAX_VALUE;
	boolean convertBin = false;
	
	/**
	 * Each parseDataBlock returns header plus field bytes, and the loop stops once that sum
	 * reaches TailleDonnees or right after it reads the block whose id equals lastGroup, which is
	 * kept in the list.
	 */
	public static List<SSVDataGroupReader> readGroupSeqStopAt(SSVDataBlockSeq blockSeq, int TailleDonnees, int lastGroup) throws ExceptionMelmevan {
		int nbLu = 0;
		List<SSVDataGroupReader> groupList = new LinkedList<SSVDataGroupReader>();
		while (nbLu < TailleDonnees) {
			SSVDataBlockSeq.SSVDataBlock dataBlock = blockSeq.createNextBlock();
			int newGroup = dataBlock.getIntBlockId();
			SSVDataGroupReader groupReader = new SSVDataGroupReader(newGroup);
			nbLu += groupReader.parseDataBlock(dataBlock);
			groupList.add(groupReader);
			if (newGroup == lastGroup) {
				break;
			}
		}
		return groupList;
	}
	
	public static List<SSVDataGroupReader> readGroupSeq(SSVDataBlockSeq blockSeq, int TailleDonnees) throws ExceptionMelmevan {
		// Passes -1 as the stop group, so the byte count is what normally ends the loop.
		return readGroupSeqStopAt(blockSeq, TailleDonnees, -1);
	}	
	
	public static void writeGroupSeqTxt(List<SSVDataGroupReader> grpList, String fileName) throws IOException {
		// Overwrites the file and writes each group's toString output one after another, so the
		// text follows FIELD_MODE.
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		for (SSVDataGroupReader grp : grpList) {
			out.write(grp.toString());
		}
		out.close();
	}
	
	public SSVDataGroupReader(int num) throws ExceptionMelmevan {
		super(num);
	}

	public int parseDataBlock(SSVDataBlockSeq.SSVDataBlock block) throws ExceptionMelmevan {
		// The count starts at the header size, and prepareGroupExt adds the bytes of each field it
		// parses.
		nbBytesRead = block.getNbBytesHeader();
		prepareGroupExt(block);
		return nbBytesRead;
	}

	/**
	 * A definition with subfields is a counter: it is read once, its raw value gives the
	 * occurrence count, and the next nbSubField definitions are read that many times. For example,
	 * a counter with 2 subfields, a maximum of 3 and the value "2" yields 1 + 4 descriptions, plus
	 * 2 placeholders when filling is on. A definition without subfields repeats getNbOccurence
	 * times.
	 */
	private void prepareGroupExt(SSVDataBlockSeq.SSVDataBlock dataBlock) throws ExceptionMelmevan {
		List<DefinitionBlocExt> linesToRead = new LinkedList<DefinitionBlocExt>();
		List<DefinitionBlocExt> fieldList = new ArrayList<DefinitionBlocExt>();

		for (LineCSVFile<? extends DefinitionBloc> ligne : csv.getDataLignesCSV()) {
			DefinitionBlocExt defData = (DefinitionBlocExt) ligne.getData();
			fieldList.add(defData);
		}
		// This replaces the list built by the constructor, so a reader holds only the descriptions
		// of its last parsed block.
		blockDesc = new ArrayList<BlocDescription>(fieldList.size());
		dataBlock.allocate(fieldList.size());

		ListIterator<DefinitionBlocExt> fieldIt = fieldList.listIterator();

		int nbTotalFields = 0;

		while (fieldIt.hasNext()) {
			DefinitionBlocExt defData = fieldIt.next();
			int nbSubField = defData.getNbSubField(), nbOcc = defData.getNbOccurence(), nbOccMax = nbOcc;

			if (nbSubField > 0) {
				int lg_min = defData.getLgmin(), lg_max = defData.getLgmax();
				nbOccMax = defData.getNbOccurence();
				nbBytesRead += dataBlock.parseNextField(lg_min, lg_max);

				// nbTotalFields counts only parsed fields, not placeholders, so it can differ from
				// the index in blockDesc.
				SSVDataBlockSeq.SSVDataBlock.SSVDataField field = dataBlock.getDataField(nbTotalFields++);
				if (DEBUG || Console.DEBUG) Console.printSSV("ID champ: " + defData.getId() + " - type: " + defData.getType());

				byte[] data = field.getData();
				fieldValid(data, data.length, defData);

				// The counter's raw value must be a decimal integer, else parseInt throws
				// NumberFormatException; an absent counter gives "", read as zero occurrences.
				String s = getBlocDesc(blockDesc.size()-1).getFieldRawValue();
				nbOcc = s.isEmpty() ? 0 : Integer.parseInt(s);

				if (DEBUG || Console.DEBUG) Console.printSSV(nbOcc);

				// A counter above the definition's maximum aborts the whole group.
				if (nbOcc > nbOccMax) {
					String message = new String("Erreur de lecture : Groupe n° " + numGroup + "champ :  "
							+ defData.getId() + "\n");
					message += "nombre d'occurences:  " + nbOcc + ">" + nbOccMax;
					throw new BlockStructureException(message, null);
				}

			}

			else {
				linesToRead.add(defData);
			}

			// Calling next here consumes the subfield definitions so that the outer loop skips
			// them; it throws if fewer than nbSubField definitions remain.
			for (int l = 0; l < nbSubField; l++) {
				linesToRead.add(fieldIt.next());
			}

			// When the count is 0, no bytes are read for these definitions.
			for (int n = 0; n < nbOcc; n++) {
				for (DefinitionBloc ligne : linesToRead) {
					int lg_min = ligne.getLgmin(), lg_max = ligne.getLgmax();
					nbBytesRead += dataBlock.parseNextField(lg_min, lg_max);
					SSVDataBlockSeq.SSVDataBlock.SSVDataField field = dataBlock.getDataField(nbTotalFields++);
					int fieldLength = field.getFieldLength();
					byte[] data = field.getData();

					fieldValid(data, fieldLength, ligne);
				}
			}

			// On ajoute des blocs vides jusqu'au nombre maximal d'occurrences.
			if (bFillMaxOcc) {
				for (int n = nbOcc; n < nbOccMax; n++) {
					for (DefinitionBloc ligne : linesToRead) {
						blockDesc.add(new BlocDescription(ligne));
					}
				}
			}

			// Cleared so that the next definition starts its own repeat set.
			linesToRead.clear();

		}
	}

	@Override
	boolean fieldValid(byte[] data, int fieldLength, DefinitionBloc ligne) throws BlockStructureException {
		boolean valid = super.fieldValid(data, fieldLength, ligne);
		if (fieldLength != 0 && valid) {
	        TypeData fieldType = ligne.getType();
	    	BlocDescription bd;
	    	byte[] convData = data;
	    	
			switch (fieldType) {
				case B:
					// On convertit dans le cas du groupe 2.
					if  (numGroup == 2){
						if (fieldLength > 4) {
		                    String message = new String("Erreur de lecture : Groupe n° " + numGroup + "champ :  "
		                            + ligne.getId() + "\n");
		                    message += "Conversion Binaire => Numerique : " + fieldType;
		                    throw new BlockStructureException(message, null);
						}

			            int num = 0; int dec = 8*(fieldLength - 1);
			            for (int n = 0; n < fieldLength; n++){
			                num += ByteUtils.byteToInt(data[n]) << dec;
			                dec -= 8;
			            }
			            convData = Integer.toString(num).getBytes();
					}
		            // The last entry is the one super.fieldValid just appended for this field.
		            bd = getBlocDesc(blockDesc.size() - 1);
		            bd.setBinaryData(convData);
					break;
				default:
					break;
			}
		}
		return valid;
	}
	

	public int getNbBytesRead() {
		return nbBytesRead;
	}

	public BlocDescription getBlocDesc(int indice) {
		return blockDesc.get(indice);
	}

	public void writeFile(String fileName) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		out.write(toString());
		out.close();
	}

	@Override
	public String toString(){
        return super.toString();
	}

	public void setMaxLengthBinaryField(int maxvalue){
		maxLengthBinaryField = maxvalue;
	}
	
	public void setConvertBinary(boolean convert){
		convertBin = convert;
	}
	
    /**
     * Ecrit dans buf le titre du groupe puis chaque champ précédé du délimiteur "|",
     * sans saut de ligne.
     *
     * @param buf Le buffer de sortie
     * @return La longueur du buffer après écriture
     */
    public int writeDataSegment(ByteArray buf) {
        String delim = "|";
        byte[] delimT = StringUtils.convertIsoLatin(delim);
        String header = "";
        byte[] rawdata;
        TypeData typedata;

        // Sets the CSV header mode before reading the title that starts the segment.
        csv.setEntete(ICSVFile.Entete.TITRE_DOC);
        header += csv.getTitre();


        buf.append(StringUtils.convertIsoLatin(header));

        for (BlocDescription ligne : blockDesc) {
        	buf.append(delimT);
        	rawdata = ligne.getData();
        	byte[] writeData = rawdata;

            if (writeData == null)
                continue;

            typedata = ligne.getFieldDef().getType();
            if (typedata == TypeData.B){
            	// on encode en base64 si convertBin est actif.
            	if (convertBin) {
            		ByteArray ba = new ByteArray(rawdata);
                	writeData = ba.encodeBase64().getBytes();
            		buf.append(writeData);
            	}
            	else {
                	// With the default maximum of Integer.MAX_VALUE, binary data is written in
                	// full; a lower value replaces long fields with a size label.
                	if (writeData.length >= maxLengthBinaryField){
    					buf.append("<binaire> " + writeData.length + " octets");
            		}
                	else {
                		buf.append(writeData);
                	}
            	}
            }
            else{
            	buf.append(writeData);
            }

        }

        return buf.length();
    }

    /*
     * Fonctions de service
     */
    @Override
    void lireCSV() throws ExceptionMelmevan {
        super.lireCSV();
    }

    /**
     * This is static, so it also changes the output of groups already parsed.
     */
    public static void setFieldMode(FieldMode mode){
    	FIELD_MODE = mode;
    }
    
    /**
     * Read while a group is parsed, so it only affects groups parsed afterwards.
     */
    public static void setFillMaxOcc(boolean on){
    	bFillMaxOcc  = on;
    }
}
