package utils.serialize.plist.plist;

import java.util.ArrayList;
import java.util.List;

public class PListArray extends PListObject<List<PListObject<?>>> {

	PListArray() {
		super(new ArrayList<PListObject<?>>());
	}

	void add(PListObject<?> object) {
		value.add(object);
	}

	public int size() {
		return value.size();
	}

	public PListObject<?> get(int index) {
		return value.get(index);
	}

	/**
	 * Null when the index is past the end; throws when the element is not a dict.
	 */
	public PListDict getPListDict(int index) throws PListException {
		if (index >= value.size()) {
			return null;
		}
		PListObject<?> object = value.get(index);
		if (!(object instanceof PListDict)) {
			throw new PListException("Element " + index + " is not a dict");
		}
		return (PListDict) object;
	}

	@Override
	public void toString(StringBuffer buffer, int level, int indent) {
		String pad = " ".repeat(level * indent);
		buffer.append(pad).append("<array>\n");
		for (PListObject<?> object : value) {
			object.toString(buffer, level + 1, indent);
		}
		buffer.append(pad).append("</array>\n");
	}
}
