/*
 * Describes a volume by display name, path and kind, and can write itself into a Message as name,
 * path and then the kind's integer index. Equality and hashing use only name and path, so two
 * volumes that differ only in kind are equal. Ordering compares the full toString text, which does
 * include the kind.
 */
package utils.swing.components.path.elements;

import valriza.message.Message;

import utils.string.StringUtil;

import java.util.Objects;

public class FTPVolume implements Comparable<FTPVolume>
{
    public String name;
    public String path;
    public VolumeType volumeType;

    public enum VolumeType
    {
        normal,
        macOSRoot,
        shortcut,
        mappedDrive;

        /**
         * Returns the constant's position in declaration order, for example normal gives 0 and
         * mappedDrive gives 3; reordering or inserting constants changes the integers that
         * toMessage writes.
         */
        public int toInt()
        {
            VolumeType[] vals = VolumeType.values();
            for (int i = 0; i < vals.length; i++)
            {
                if (vals[i] == this)
                {
                    return i;
                }
            }
            return 0;
        }
    }

    public FTPVolume(String name, String path, VolumeType volumeType)
    {
        this.name = name;
        this.path = path;
        this.volumeType = volumeType;
    }
    public String toString()
    {
        return name + " [" + path + "][" + volumeType + "]";
    }
    public boolean equals(Object o)
    {
        if (o instanceof FTPVolume)
        {
            FTPVolume vol = (FTPVolume) o;
            return StringUtil.equalSafe(this.name, vol.name) && StringUtil.equalSafe(this.path, vol.path);
        }
        return false;
    }
    public int hashCode()
    {
        return Objects.hash(name, path);
    }
    /**
     * Orders by the text "name [path][kind]", so name decides first, then path, then kind.
     */
    public int compareTo(FTPVolume o)
    {
        return this.toString().compareTo(o.toString());
    }
    public boolean isMappedDrive()
    {
        return this.volumeType == VolumeType.mappedDrive;
    }

    public Message toMessage()
    {
        Message m = new Message();
        m.append(name);
        m.append(path);
        // The kind is written as its declaration index from toInt, not as its name.
        m.append(volumeType.toInt());
        return m;
    }
}
