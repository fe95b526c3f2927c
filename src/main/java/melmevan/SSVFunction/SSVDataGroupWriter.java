package melmevan.SSVFunction;

import melmevan.exception.BlockStructureException;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.csv.LineCSVFile;
import melmevan.structure.DefinitionBloc;
import melmevan.structure.DefinitionBlocExt;
import melmevan.structure.TypeData;
import melmevan.util.ByteArray;
import melmevan.util.ByteUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Ecriture des champs d'un groupe SSV dans un {@link SSVDataBlockSeq.SSVDataBlock}.<br/>
 * Les lignes en entrée sont découpées sur le séparateur '|', le premier élément donnant le numéro du groupe.<br/>
 * La position de chaque champ est interprétée à partir du CSV de description des messages SSV.
 */
public class SSVDataGroupWriter extends SSVDataGroup {
    private static final boolean DEBUG = false;
    private int nbBytesWritten;
    private int nbFieldsWritten;
    private int fieldIndex;

    private boolean convertbin = false;

    /**
     * Getion des descripteurs de structure des blocs d'un groupe
     * 
     * @param num
     *            Num du groupe à traiter
     * @throws ExceptionMelmevan
     *             Leve une exception si il ne peut pas déterminer le type exact de chaque champ
     */
    public SSVDataGroupWriter(int num) throws ExceptionMelmevan {
        super(num);
    }

    /**
     * Getion des descripteurs de structure des blocs d'un groupe
     * 
     * @param group
     *            Num du groupe à traiter
     * @throws ExceptionMelmevan
     *             Leve une exception si il ne peut pas determiner le type exact de chaque champ
     */
    public SSVDataGroupWriter(String group) throws ExceptionMelmevan {
        super(group);

    }

    /**
     * Ecriture d'un bloc dans la Sequence
     * 
     * @param block
     *            Donnee block à écrire
     * @return nombre d'octets écrits
     */
    public int writeDataBlock(SSVDataBlockSeq.SSVDataBlock block) {
        block.allocate(nbField());
        // The group id is written before the group 41 test, so that block carries its id but no
        // fields and no length.
        block.writeIntBlockId(numGroup);

        nbBytesWritten = 0;

        if (numGroup == 41) {
            // Groupe 41 : aucun champ n'est écrit
            return 0;
        }

        for (BlocDescription ligne : blockDesc) {

            byte[] data = ligne.getData();

            nbBytesWritten += block.writeField(data);

        }

        // The length can only be written once all fields are counted. The bytes it writes are
        // added to the returned total.
        nbBytesWritten += block.writeBlockLength(nbBytesWritten);

        return nbBytesWritten;

    }

    /**
     * Ecriture des blocs de la liste de ligne dans la séquence de block, les champs binaires étant encodés en base64
     * 
     * @param blockSeq
     *            Sequence d'enregistrement
     * @param listligne
     *            Liste des lignes à traiter
     * @return Liste des SSVDataGroupWriter écrit
     * @throws ExceptionMelmevan
     */
    public static List<SSVDataGroupWriter> writeGroupSeqBin64(SSVDataBlockSeq blockSeq, List<ByteArray> listligne)
            throws ExceptionMelmevan {
        List<SSVDataGroupWriter> ssvgroups = new LinkedList<SSVDataGroupWriter>();

        // Iterator des lignes
        for (ByteArray ligne : listligne) {
            SSVDataBlockSeq.SSVDataBlock newBlock = blockSeq.addNewBlock();
            ByteArray[] fields = ligne.split((byte) '|');

            SSVDataGroupWriter writer = new SSVDataGroupWriter(fields[0].convertToString());
            // This must be set before addBlockFieldExt, because addField reads it to decide on
            // base64 decoding.
            writer.convertbin = true;
            writer.addBlockFieldExt(fields, newBlock);
            ssvgroups.add(writer);

        }

        return ssvgroups;
    }

    /**
     * Ecriture des blocs de la liste de ligne dans la séquence de block
     * 
     * @param blockSeq Sequence d'enregistrement
     * @param listligne Liste des lignes à traiter
     * @return Liste des SSVDataGroupWriter écrit
     * @throws ExceptionMelmevan
     */
    public static List<SSVDataGroupWriter> writeGroupSeq(SSVDataBlockSeq blockSeq, List<ByteArray> listligne)
            throws ExceptionMelmevan {
        List<SSVDataGroupWriter> ssvgroups = new LinkedList<SSVDataGroupWriter>();

        // Iterator des lignes
        for (ByteArray ligne : listligne) {
            SSVDataBlockSeq.SSVDataBlock newBlock = blockSeq.addNewBlock();
            ByteArray[] fields = ligne.split((byte) '|');

            SSVDataGroupWriter writer = new SSVDataGroupWriter(fields[0].convertToString());
            writer.addBlockFieldExt(fields, newBlock);
            ssvgroups.add(writer);

        }

        return ssvgroups;
    }

    /**
     * Ajout des champs d'une ligne et ecriture d'un élément de la séquence
     * 
     * @param fields champs de la ligne, le premier étant le numéro du groupe
     * @param newBlock bloc à écrire
     * @return nombre d'octets écrits
     * @throws ExceptionMelmevan
     */
    public int addBlockFieldExt(ByteArray[] fields, SSVDataBlockSeq.SSVDataBlock newBlock) throws ExceptionMelmevan {

        // Each line starts again at the first CSV description. The subfield counters are local and
        // start fresh on every call.
        fieldIndex = 0;

        int numSubField = 0, nbSubField = -1;
        boolean skipEmpty = false;
        List<DefinitionBlocExt> fieldList = new ArrayList<DefinitionBlocExt>();

        //Recuperation des descriptions CSV
        for (LineCSVFile<? extends DefinitionBloc> ligne : csv.getDataLignesCSV()) {
            DefinitionBlocExt defData = (DefinitionBlocExt) ligne.getData();
            fieldList.add(defData);
        }

        // Index 0 holds the group number, so field values start at 1.
        for (int c = 1; c < fields.length; c++) {
            // The description is looked up in the CSV line order. A line with more values than CSV
            // lines makes ArrayList.get throw IndexOutOfBoundsException.
            DefinitionBlocExt defData = fieldList.get(fieldIndex + numSubField);
            int nbSub = defData.getNbSubField();
            if (nbSub > 0) {
                nbSubField = nbSub;
                numSubField = 0;
                // True when exactly nbSub values follow c. With 5 fields, c = 1 and nbSub = 3, 1 +
                // 1 + 3 = 5, so it is set. It stays set until another description with subfields
                // is read.
                skipEmpty = (1 + c + nbSub) == fields.length;
            }

            // Ignore fields at correct position
            if (skipEmpty) {
                int nbBytes = fields[c].length();
                if (nbBytes == 0) {
                    // An empty value stops the whole loop, so every later value on the line is
                    // dropped as well.
                    break;
                }
            }

            addField(fieldIndex + numSubField, fields[c].getBytes());

            // Update cursor
            if (nbSubField > 0) {
                // Inside a repeated group the cursor cycles 1..nbSubField and fieldIndex stays
                // put. With nbSubField = 3, numSubField goes 0, 1, 2, 3, 1, 2, 3, so values go to
                // CSV lines fieldIndex, +1, +2, +3, +1 and so on.
                numSubField = 1 + numSubField % nbSubField;
            } else {
                fieldIndex++;
            }

        }

        return writeDataBlock(newBlock);
    }

    /**
     * ecriture d'un champs
     * 
     * @param data
     * @return 0
     * @throws ExceptionMelmevan
     */
    @Deprecated
    public int addField(byte[] data) throws ExceptionMelmevan {
        // This uses the shared fieldIndex and then advances it, so successive calls fill
        // consecutive CSV lines.
        return addField(fieldIndex++, data);
    }

    /**
     * Ecriture du champ décrit à la position indiquée du CSV
     * 
     * @param indice position du champ dans le CSV
     * @param data
     * @return 0
     * @throws ExceptionMelmevan
     */
    private int addField(int indice, byte[] data) throws ExceptionMelmevan {
        LineCSVFile<? extends DefinitionBloc> ligne = csv.getDataLignesCSV().get(indice);
        DefinitionBloc defData = ligne.getData();

        /* Tranche de decalage binaire */
        try {
            if (convertbin) {
                TypeData fieldType = defData.getType();
                if (TypeData.B == fieldType) {
                    // Only binary fields with a minimum length above 1 are base64-decoded.
                    // Single-byte binary values arrive as decimal text and are converted in
                    // fieldValid.
                    if (defData.getLgmin() > 1) {
                        ByteArray bt = new ByteArray(data).decodeBase64();
                        data = bt.getBytes();

                    }
                }
            }

            // Null data is checked with a length of 0.
            fieldValid(data, ((data == null) ? 0 : data.length), defData);

        } catch (BlockStructureException e) {
            // The validation error is wrapped so that it carries the group number and the field
            // id.
            String message = "Erreur d'ecriture : Groupe n° " + numGroup + " - champ :  " + defData.getId() + "\n";
            throw new BlockStructureException(message, e);
        }
        return 0;
    }

    @Override
    public int nbField() {
        return blockDesc.size();
    }

    @Override
    boolean fieldValid(byte[] data, int fieldLength, DefinitionBloc ligne) throws BlockStructureException {
        TypeData fieldType = ligne.getType();
        switch (fieldType) {
            case B:
                // A one-byte binary value is a single character, so only "0" to "9" parse. The
                // digit is written back in place through ByteUtils.intToByte. Non-digit text makes
                // parseInt throw NumberFormatException, which is not caught here.
                if (fieldLength == 1) {
                    String s = new String(data);
                    data[0] = ByteUtils.intToByte(Integer.parseInt(s));
                }
                break;
            default:
                break;
        }
        return super.fieldValid(data, fieldLength, ligne);
    }

    @Override
    void lireCSV() throws ExceptionMelmevan {
        super.lireCSV();
    }

}
