/*
 * Joins two MappedFile objects, each built on one file with a 50000 size argument, into a two-way
 * block channel. The server writes blocks into the server file and reads from the client file. The
 * client does the opposite because of the swap at the end of the constructor. Both sides build the
 * server-file object first, passing isServer, and then the client-file object with the flag
 * inverted. readBlock and writeBlock delegate to the matching side.
 */
package valriza.stream;

import java.io.File;
import java.io.IOException;

public class MappedChannel
{
    MappedFile in;
    MappedFile out;

    private MappedChannel(File serverFile, File clientFile, boolean isServer, long connectTimeout) throws IOException
    {
        System.out.println("[MappedChannel] ServerFile = " +   serverFile.getAbsolutePath());
        System.out.println("[MappedChannel] ClientFile = " +   clientFile.getAbsolutePath());
        System.out.println("[MappedChannel] isServer = " +   isServer);
        try {
            out = new MappedFile(serverFile, 50000, isServer, connectTimeout);
        }
        catch (InterruptedException x) {
            // An interruption during setup becomes an IOException that carries only a message, so
            // callers handle a single checked type.
            throw new IOException("Interrupted");
        }
        
        // If the second file fails to open with any exception, IOException included, the finally
        // block closes the server-file mapping that is already open.
        boolean opened = false;
        try {
            in = new MappedFile(clientFile, 50000, !isServer, connectTimeout);
            opened = true;
        }
        catch (InterruptedException x) {
            throw new IOException("Interrupted");
        }
        finally {
            if (!opened) out.close();
        }
        
        // After the swap, a client writes through the client-file object and reads through the
        // server-file object.
        if (!isServer) { // swap otherwise they're the wrong way round.
            MappedFile tmp = out;
            out = in;
            in = tmp;
        }
    }

    public byte[] readBlock() throws IOException
    {
        return in.readBlock();
    }

    public void writeBlock(byte[] dat) throws IOException
    {
       // Always writes the whole array, from offset 0 to its length.
       out.writeBlock(dat,0,dat.length);
    }
    
    public static MappedChannel openAsServer(File serverFile, File clientFile, long timeout) throws IOException
    {
        return new MappedChannel(serverFile,clientFile,true,timeout);
    }
    
    public static MappedChannel openAsClient(File serverFile, File clientFile, long timeout) throws IOException
    {
        return new MappedChannel(serverFile,clientFile,false,timeout);
    }
    
    public void close() {
        in.close();
        out.close();
    }
}
