/*
 * Builds a 256-way trie over every depth-byte run of the source, and stores each run's start
 * position at the node its last byte reaches. getOriginsFor walks the same trie byte by byte to
 * return those start positions. Nodes are created lazily while indexing, and the lookup never
 * creates any.
 */
package dortanix.compression.splitcompressor;

import java.util.Random;

import utils.progtools.time.TimeHierarchy;

public class ByteArraySubIndexer {

	private final int depth;
	private final byte[] source;
	private final IndexNode root = new IndexNode((byte) 0);

	public ByteArraySubIndexer(byte[] source, int depth) {
		this.depth = depth;
		this.source = source;

		index();
	}

	final TimeHierarchy times = new TimeHierarchy();

	private void index() {
		times.start("index");
		// Start positions run from 0 to source.length - depth - 1; with a length of 10 and a depth
		// of 3 that is 0 to 6. The first byte steps from the root, and the helper descends the
		// remaining depth - 1 bytes.
		for (int i = 0; i < source.length - depth; i++) {
			if (i % 100000 == 0)
				System.out.println(i);
			IndexNode node = root.getNextIndexNode(source[i]);
			index(node, i, i + 1, depth - 1);
		}
		times.stop("index");
	}

	/**
	 * Descends length bytes from parent, reading source from start and creating nodes as needed,
	 * then records origin at the node reached.
	 */
	private void index(IndexNode parent, int origin, int start, int length) {
		while (length > 0) {
			parent = parent.getNextIndexNode(source[start]);
			length--;
			start++;
		}
		if (parent != null) {
			times.start("addFinalIndex");
			parent.addFinalIndex(origin);
			times.stop("addFinalIndex");
		}
	}

	static class IndexNode {
		private final byte value;
		private IndexNode[] next = null;
		private int[] finalNodes = null;
		private int finalNodesLength = 0;

		public IndexNode(byte value) {
			this.value = value;
		}

		/**
		 * The byte is masked with 0xFF so negative values map to slots 128..255; for example,
		 * (byte) -1 uses slot 255.
		 */
		public IndexNode getNextIndexNode(byte value) {
			if (this.next == null)
				this.next = new IndexNode[256];
			if (this.next[0xFF & value] == null) {
				this.next[0xFF & value] = new IndexNode(value);
			}
			return this.next[0xFF & value];
		}

		public IndexNode getNextIndexNodeOrNull(byte value) {
			if (this.next == null)
				return null;
			return this.next[0xFF & value];
		}

		/**
		 * Origins are appended to an array that doubles when full (5, 10, 20 and so on), and
		 * finalNodesLength counts the used slots.
		 */
		public void addFinalIndex(int origin) {
			if (this.finalNodes == null) {
				this.finalNodes = new int[5];
				this.finalNodesLength = 0;
			}
			if (this.finalNodesLength == this.finalNodes.length) {
				int[] newFinal = new int[this.finalNodes.length * 2];
				System.arraycopy(this.finalNodes, 0, newFinal, 0, this.finalNodes.length);
				this.finalNodes = newFinal;
			}
			this.finalNodes[this.finalNodesLength++] = origin;
		}
	}

	/**
	 * Indexes 1 MiB of random bytes at depth 1 and prints the collected timings.
	 */
	public static void main(String[] args) {
		Random r = new Random();
		byte[] testSource = new byte[1048576];
		r.nextBytes(testSource);
		ByteArraySubIndexer indexer = new ByteArraySubIndexer(testSource, 1);

		System.out.println(indexer.times.dumpStats());
	}

	public int[] getOriginsFor(byte[] search) {
		return getOriginsFor(search, this.root, 0);
	}

	/**
	 * Returns null as soon as a search byte has no child. Otherwise it returns the reached node's
	 * backing array, which can be longer than the number of stored origins. Only nodes at the
	 * indexed depth hold origins, so shorter searches get null.
	 */
	private int[] getOriginsFor(byte[] search, IndexNode parent, int searchIndex) {
		if (searchIndex == search.length)
			return parent.finalNodes;
		IndexNode nextIndexNodeOrNull = parent.getNextIndexNodeOrNull(search[searchIndex]);
		if (nextIndexNodeOrNull == null)
			return null;
		return getOriginsFor(search, nextIndexNodeOrNull, searchIndex + 1);
	}

}
