package melmevan.SSVFunction;

import melmevan.exception.BlockStructureException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence de groupes SSV echangee avec les librairies natives par les zones memoire.<br/>
 * Un bloc : numero de groupe sur 2 octets (poids fort d'abord), longueur des champs, puis les champs.<br/>
 * Un champ : sa longueur puis ses octets (longueur 0 : champ absent).<br/>
 * Une longueur : 1 octet si &lt; 0x80, sinon 0x80 + n suivi de n octets (poids fort d'abord).
 */
public class SSVDataBlockSeq {
	private byte[] raw = new byte[0];
	private int cursor = 0;
	private List<SSVDataBlock> blocks = new ArrayList<SSVDataBlock>();

	public void attach(byte[] data) {
		raw = data;
		cursor = 0;
	}

	/**
	 * Bloc suivant des octets attaches ; le curseur avance de la taille entiere du bloc.
	 */
	public SSVDataBlock createNextBlock() throws BlockStructureException {
		if (raw == null || cursor + 3 > raw.length) {
			throw new BlockStructureException("Sequence SSV : pas de groupe a l'octet " + cursor, null);
		}
		SSVDataBlock block = new SSVDataBlock();
		block.blockId = ((raw[cursor] & 0xFF) << 8) | (raw[cursor + 1] & 0xFF);
		int[] lg = readLength(raw, cursor + 2);
		block.nbBytesHeader = 2 + lg[1];
		block.start = cursor + block.nbBytesHeader;
		block.end = block.start + lg[0];
		if (block.end > raw.length) {
			throw new BlockStructureException("Groupe " + block.blockId + " : longueur " + lg[0] + " hors de la zone", null);
		}
		block.pos = block.start;
		cursor = block.end;
		blocks.add(block);
		return block;
	}

	public SSVDataBlock addNewBlock() {
		SSVDataBlock block = new SSVDataBlock();
		blocks.add(block);
		return block;
	}

	public byte[] writeData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SSVDataBlock block : blocks) {
			out.write(block.blockId >> 8);
			out.write(block.blockId);
			byte[] fields = block.fieldBytes.toByteArray();
			out.writeBytes(encodeLength(fields.length));
			out.writeBytes(fields);
		}
		return out.toByteArray();
	}

	static byte[] encodeLength(int lg) {
		if (lg < 0x80) {
			return new byte[] { (byte) lg };
		}
		int n = (lg > 0xFFFFFF) ? 4 : (lg > 0xFFFF) ? 3 : (lg > 0xFF) ? 2 : 1;
		byte[] b = new byte[n + 1];
		b[0] = (byte) (0x80 | n);
		for (int i = n; i > 0; i--, lg >>>= 8) {
			b[i] = (byte) lg;
		}
		return b;
	}

	/**
	 * @return { longueur, nombre d'octets de son codage }
	 */
	static int[] readLength(byte[] data, int pos) throws BlockStructureException {
		int first = data[pos] & 0xFF;
		if (first < 0x80) {
			return new int[] { first, 1 };
		}
		int n = first & 0x7F;
		if (n > 4 || pos + n >= data.length) {
			throw new BlockStructureException("Sequence SSV : longueur invalide a l'octet " + pos, null);
		}
		int lg = 0;
		for (int i = 1; i <= n; i++) {
			lg = (lg << 8) | (data[pos + i] & 0xFF);
		}
		return new int[] { lg, n + 1 };
	}

	public class SSVDataBlock {
		private int blockId;
		private int nbBytesHeader;
		private int start, end, pos;
		private List<SSVDataField> fields = new ArrayList<SSVDataField>();
		private ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();

		public int getIntBlockId() {
			return blockId;
		}

		public int getNbBytesHeader() {
			return nbBytesHeader;
		}

		public void allocate(int nbFields) {
			fields = new ArrayList<SSVDataField>(nbFields);
			fieldBytes.reset();
			pos = start;
		}

		/**
		 * Lit le champ suivant ; au-dela de la fin du bloc le champ est absent et 0 octet est lu.
		 * 
		 * @return octets lus, longueur comprise
		 */
		public int parseNextField(int lgMin, int lgMax) throws BlockStructureException {
			if (pos >= end) {
				fields.add(new SSVDataField(new byte[0]));
				return 0;
			}
			int[] lg = readLength(raw, pos);
			int from = pos + lg[1];
			if (from + lg[0] > end) {
				throw new BlockStructureException("Groupe " + blockId + " : champ " + fields.size() + " hors du bloc", null);
			}
			byte[] data = new byte[lg[0]];
			System.arraycopy(raw, from, data, 0, lg[0]);
			fields.add(new SSVDataField(data));
			pos = from + lg[0];
			return lg[1] + lg[0];
		}

		public SSVDataField getDataField(int index) {
			return fields.get(index);
		}

		public void writeIntBlockId(int id) {
			blockId = id;
		}

		public int writeField(byte[] data) {
			byte[] d = (data == null) ? new byte[0] : data;
			byte[] lg = encodeLength(d.length);
			fieldBytes.writeBytes(lg);
			fieldBytes.writeBytes(d);
			fields.add(new SSVDataField(d));
			return lg.length + d.length;
		}

		/**
		 * La longueur est calculee a l'ecriture de la sequence ; renvoie la taille de l'en-tete.
		 */
		public int writeBlockLength(int nbFieldBytes) {
			nbBytesHeader = 2 + encodeLength(nbFieldBytes).length;
			return nbBytesHeader;
		}

		public class SSVDataField {
			private final byte[] data;

			SSVDataField(byte[] data) {
				this.data = data;
			}

			public byte[] getData() {
				return data;
			}

			public int getFieldLength() {
				return data.length;
			}
		}
	}
}
