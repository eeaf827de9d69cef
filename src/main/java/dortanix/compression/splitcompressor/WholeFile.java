/*
 * Describes one packed file listed in a deploy directory's spec file: its original path, original
 * byte size and ordered segments. loadPackSpecFrom parses the spec entry by entry through
 * readFrom, and each FileSegment then reads its own bytes. The fields must therefore be consumed
 * in exactly the order they were written.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import utils.stream.StreamUtils;

public class WholeFile {
	
	public static final boolean DEBUG = false;
	
	/**
	 * Held only while readFrom appends segments; the code that iterates over segments does so
	 * without it.
	 */
	final Object segments_LOCK = new Object(); 
	final ArrayList<FileSegment> segments = new ArrayList<FileSegment>();

	final File originalFile;
	protected final long originalFileSize;
	private static final String SPEC_FILENAME = "JWPackSpec";
	public static final String PACK_EXTENSION = ".pack";
	
	public WholeFile(File file, long originalFileSize){
		this.originalFile = file;
		this.originalFileSize = originalFileSize;
		
		if (this.originalFileSize==0){
			System.out.println("[PackingError] Original file size for ("+this.originalFile+") is 0.");
		}
	}
	
	public WholeFile(File file){
		this(file, file.length());
	}

	/**
	 * Dots become dashes before the extension is added, so "app.js" maps to "app-js.pack", placed
	 * next to the original by getCompressedFile.
	 */
	protected static String getPackFilename(String name){
		//todo add special "pack" char to denote it's not the real file
		name = name.replace(".","-");
		return name+PACK_EXTENSION;
	}
	
	/**
	 * Builds the child's path relative to parent, slash-separated, by recursing up the child's
	 * parents. For example, parent /d and child /d/a/b.txt give "a/b.txt". The child must lie
	 * under the parent.
	 */
	static String getChildPath(File parent, File child){
		if (parent.equals(child))return "";
		String path = getChildPath(parent, child.getParentFile());
		if (path.length()>0)
			path+="/";
		return path+child.getName();
	}
	
	/**
	 * Returns 0 when no spec exists; SubstitutionStreamer compares this value to its stored one to
	 * decide whether to reload.
	 */
	public static long getLastModfifiedSpec(File deploy){
		File target = new File(deploy, SPEC_FILENAME);
		if (!target.exists())return 0;
		return target.lastModified();
	}
	
	public static WholeFile[] loadPackSpecFrom(File deploy)throws IOException{
		File target = new File(deploy, SPEC_FILENAME);
		if (!target.exists())return null;
		
		try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(target))){
			ArrayList<WholeFile> spec = new ArrayList<WholeFile>();
			// Layout: an int entry count, then each entry in the form readFrom expects.
			int count = StreamUtils.readInt(bin);
			for (int i=0;i<count;i++){
				WholeFile wholeFile = WholeFile.readFrom(bin, deploy);
				spec.add(wholeFile);
			}

			return spec.toArray(new WholeFile[0]);
		}
		
	}
	
	private static WholeFile readFrom(BufferedInputStream bin, File baseDir) throws IOException{
		// Each entry is a name string resolved against the deploy directory, a long original size,
		// an int segment count, then that many segments.
		WholeFile file = new WholeFile(new File(baseDir, StreamUtils.readNStringUTF8(bin, 2048)), StreamUtils.readLong(bin));
		int count = StreamUtils.readInt(bin);
		
		for (int i=0;i<count;i++){
			
			FileSegment segment = new FileSegment(file);
			segment.readFrom(bin, baseDir);
			
			synchronized(file.segments_LOCK){
				file.segments.add(segment);
			}
		}
		return file;
	}
	
	public long getOriginalFileSize(){
		return this.originalFileSize;
	}
	
	public void dumpDebug() {
		System.out.println("WholeFile: "+this.originalFile.getParentFile().getName()+"/"+this.originalFile.getName()+" ["+this.segments.size()+" segments]");
		for (FileSegment seg : this.segments){
			seg.dumpDebug();
		}
	}
	
	protected String getNiceFilePath(){
		return this.originalFile.getParentFile().getName()+"/"+this.originalFile.getName();
	}

	public File getCompressedFile(){
		return new File(this.originalFile.getParentFile(), WholeFile.getPackFilename(this.originalFile.getName()));
	}
}
