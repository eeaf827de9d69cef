package dortanix.compression.splitcompressor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import utils.files.FileUtil;
import utils.progtools.Cache;
import utils.progtools.streams.ClearableBufferedInputStream;
import utils.progtools.streams.RandomAccessFileInputStream;

public class SubstitutionStreamer{

	private WholeFile[] wholeFiles = null;
	private File deployDirectory;
	private long lastModified;
	private final Cache<String, byte[]> dataCache = new Cache<>("", 2);
	private final HashMap<String, String> originalToCompressedPathMap = new HashMap<>();
	private final HashMap<String, String> compressedToOriginalFilenameMap = new HashMap<>();
	
	private static String getNiceName(File f){
		//Nice name for debug
		return f.getParentFile().getName()+"/"+f.getName();
	}
	
	/**
	 * A missing deploy directory or a failing spec read leaves wholeFiles null, and every file is
	 * then read directly.
	 */
	public SubstitutionStreamer(File deploy){
		try {
			if (deploy.exists()){
				this.deployDirectory = deploy;
				this.wholeFiles = WholeFile.loadPackSpecFrom(deploy);
				loadMap();
				lastModified = WholeFile.getLastModfifiedSpec(deploy);
				System.out.println("[SubstitutionStreamer] Detected a compressed build");
			}else{
				wholeFiles = null;
			}
		} catch (IOException ex) {
			System.out.println("[SubstitutionStreamer] Detected an uncompressed build");
			wholeFiles = null;
		}
	}
	
	//builds the relationship between the original paths and the compressed paths
	private void loadMap() {
		compressedToOriginalFilenameMap.clear();
		originalToCompressedPathMap.clear();
		if (wholeFiles!=null){
			for (WholeFile file : wholeFiles){
				File original = file.originalFile;
				
				//save the original path
				String originalPath = original.getPath();
				// Paths are normalised to forward slashes and the first component is dropped, so
				// "deploy/lib/a.jar" becomes "lib/a.jar".
				String pathToReplace = originalPath.replace('\\', '/');
				pathToReplace = pathToReplace.substring(pathToReplace.indexOf('/')+1);
				
				//save the new compressed name
				File targetFile = new File(file.originalFile.getParentFile(), file.getCompressedFile().getName());
				String targetPath = targetFile.getPath();
				String newPath = targetPath.replace('\\', '/');
				newPath = newPath.substring(newPath.indexOf('/')+1);
				originalToCompressedPathMap.put(pathToReplace, newPath);
				
				//map from compressed filename to original filename
				compressedToOriginalFilenameMap.put(targetFile.getName(), original.getName());
			}
		}
	}
	
	private void reloadIfRequired(){
		try {
			// The spec is reloaded only when its modification time changes; a spec that disappears
			// gives 0, and loading then yields null.
			if (lastModified!=WholeFile.getLastModfifiedSpec(deployDirectory)){
				//the spec was modified
				wholeFiles = WholeFile.loadPackSpecFrom(deployDirectory);
				loadMap();
				
				lastModified = WholeFile.getLastModfifiedSpec(deployDirectory);
				System.out.println("[SubstitutionStreamer] Reloaded specification");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void dumpDebug(){
		for (WholeFile file : wholeFiles){
			file.dumpDebug();
		}
	}
	
	private WholeFile getWholeFileFor(File file){
		reloadIfRequired();
		if (wholeFiles==null)return null;
		for (WholeFile wholeFile : wholeFiles){
			if (wholeFile.getCompressedFile().equals(file) || wholeFile.originalFile.equals(file)){
				return wholeFile;
			}
		}
		return null;
	}
	 
	public InputStream getInputStreamFor(File file, long offset) throws IOException{
		
		//todo use caches between insternal filestreams
		
		//fetch wholeFile, and assemble a through class
		WholeFile wholeFile = getWholeFileFor(file);
		// With no segments the file is served as-is; if it is missing, its pack name is tried
		// instead, for example "app.jar" becomes "app-jar.pack".
		if(wholeFile==null || wholeFile.segments.size()==0){
			File targetFile = file;
			if (!targetFile.exists()){
				targetFile = new File(targetFile.getParentFile(), WholeFile.getPackFilename(targetFile.getName()));
			}
			RandomAccessFileInputStream rafStream = new RandomAccessFileInputStream(targetFile);
			rafStream.seek(offset);
			return new ClearableBufferedInputStream(rafStream, 8192);
		}else{
			return new BufferedInputStream(new SubstitutionInputStream(wholeFile, offset));
		}
	}
	
	public long getLength(File file){
		WholeFile wholeFile = this.getWholeFileFor(file);
		if (wholeFile!=null){
			return wholeFile.getOriginalFileSize();
		}
		return file.length();
	}

	public String getOriginalPathFor(String path) {
		String replacement = this.originalToCompressedPathMap.get(path);
		if (replacement!=null)return replacement;
		return path;
	}

	public String getOriginalFilenameFor(String filename) {
		return this.compressedToOriginalFilenameMap.getOrDefault(filename, filename);
	}
	
	class SubstitutionInputStream extends InputStream{
		
		private final WholeFile wholeFile;
		private final FilePartInputStream commonPartInputStream;
		private SegmentInputStream segmentInputStream = null;
		private byte[] mainFileBytes;
		private int mainFilesIndex;
		private long totalReadBytes = 0;
		private final LinkedList<FileSegment> segments;
		
		public SubstitutionInputStream(WholeFile wholeFile, long offset) throws IOException{
			this.wholeFile = wholeFile;
			this.segments = new LinkedList<>(wholeFile.segments);
			this.commonPartInputStream = new FilePartInputStream();
			
			//this should exist, as it should have at least one segment
			this.segmentInputStream = new SegmentInputStream(this.segments.removeFirst(), commonPartInputStream);
			
			//load data
			synchronized(dataCache){
				File compressedFile = wholeFile.getCompressedFile();
				mainFileBytes = dataCache.get(compressedFile.getPath());
				if (mainFileBytes==null){
					mainFileBytes = FileUtil.readFile(compressedFile);
					dataCache.add(compressedFile.getPath(), mainFileBytes);
				}
			}
			
			//read initial offset
			totalReadBytes = 0;
			// Skips forward to the requested offset by walking segments in order; each pass moves
			// totalReadBytes closer, ending exactly at offset.
			while(totalReadBytes < offset){
				if (segmentInputStream!=null){

					long start = segmentInputStream.getStartIndex();
					long end = start+segmentInputStream.fileSegment.segmentLength;

					// The whole segment lies before offset, so its length counts as consumed and
					// the next segment is opened; the main-file index does not move for segment
					// bytes.
					if (end <= offset){
						//clear the entire segment and continue

						this.totalReadBytes += segmentInputStream.fileSegment.segmentLength;

						segmentInputStream.close();
						segmentInputStream = null;
						if (this.segments.size()>0){
							FileSegment newSegment = this.segments.removeFirst();
							segmentInputStream = new SegmentInputStream(newSegment, commonPartInputStream);
						}
					}else{
						//we know the the segment stream includes offset index
						if (start < offset){

							//advance to the segment and read the next offset of bytes
							mainFilesIndex += start - this.totalReadBytes;
							this.segmentInputStream.skip(offset - start);
							this.totalReadBytes = offset;
						}else if (offset <= start){

							//simply advance to the segment
							mainFilesIndex += offset - this.totalReadBytes;
							this.totalReadBytes = offset;
						}
					}
				}else{	// no segments left, only main file data

					// With no segments left, all remaining bytes up to offset come from the main
					// file.
					mainFilesIndex += offset - this.totalReadBytes;
					this.totalReadBytes = offset;
				}
			}
		}
		
		//todo skip function
		
		@Override
		public int read() throws IOException {
			// Bytes come from the main file until the current segment's start index, then from the
			// segment's parts, then from the main file again once the segment ends.
			if (totalReadBytes >= wholeFile.getOriginalFileSize())return -1;//reached final input
			//main stream starts
			
			//todo check to make sure this works with the last file segment (check if the segment fills up to the last byte)

			if (segmentInputStream==null || totalReadBytes < segmentInputStream.getStartIndex()){
				//the web file data
				return readFromMain();
			}
			
			//segments stream starts
			int result = this.segmentInputStream.read();
			// |-- if segment has reached the end of the merged file parts
			if (result==-1){
				//no more segments
				if (segments.size()==0){
					//the web file
					return readFromMain();
				}else{
					// The finished segment is replaced by the next one; a gap before its start is
					// served from the main file first.
					this.segmentInputStream.close();
					this.segmentInputStream = new SegmentInputStream(this.segments.removeFirst(), commonPartInputStream);
					if (totalReadBytes < segmentInputStream.getStartIndex()){//reading is between the segment
						//web file
						return readFromMain();
					}else{//ptart of the segment
						result = this.segmentInputStream.read();
						totalReadBytes++;
						return result;
					}
				}
			}else{//the the segment file (is has not reached the end of it's stream)
				totalReadBytes++;
				return result;
			}
		}
		
		@Override
		public void close() throws IOException {
			try{
				this.commonPartInputStream.close();
			}catch(Throwable t){}
			super.close();
		}
		
		/**
		 * Main-file bytes are masked to 0-255 so a byte such as -1 is not confused with end of
		 * stream.
		 */
		private int readFromMain(){

			totalReadBytes++;
			return 0xff & mainFileBytes[mainFilesIndex++];
		}
		
	}
	
	class SegmentInputStream extends InputStream{

		private final FileSegment fileSegment;
		private final FilePartInputStream partInputStream;
		private final LinkedList<FilePart> parts;
		
		public SegmentInputStream(FileSegment fileSegment, FilePartInputStream partInputStream) throws IOException{
			this.fileSegment = fileSegment;
			this.parts = getParts(this.fileSegment);
			this.partInputStream = partInputStream;
			// All segments share one part stream, so starting a segment resets the stream that the
			// previous segment used.
			this.partInputStream.init(this.parts.removeFirst());
		}
		
		public int getStartIndex(){
			return this.fileSegment.wholeFileSegmendStartIndex;
		}
		
		/**
		 * Parts are reversed so removeFirst yields them from the end of the stored list first.
		 */
		private LinkedList<FilePart> getParts(FileSegment currentSegment){
			LinkedList<FilePart> parts = new LinkedList<>(currentSegment.parts);
			Collections.reverse(parts);
			return parts;
		}

		@Override
		public long skip(long bytesToSkip) throws IOException {
			long skipped = 0;
			while (skipped < bytesToSkip){
				long left = this.partInputStream.filePart.length - this.partInputStream.readBytes;
				if (left <= 0){
					if (parts.size()==0)break;
					this.partInputStream.init(parts.removeFirst());
					continue;
				}
				skipped += this.partInputStream.skip(Math.min(left, bytesToSkip - skipped));
			}
			return skipped;
		}

		@Override
		public int read() throws IOException {
			// partInputStream is set in the constructor, so this check never returns -1 here.
			if (partInputStream==null)return -1;
			
			//-1 means the current part is finished
			int result = this.partInputStream.read();
			while(result==-1){
				if (parts.size()==0){//nothing left to read
					return -1;
				}
				this.partInputStream.init(parts.removeFirst());
				result = this.partInputStream.read();
			}
			return result;
		}
		
		@Override
		public void close() throws IOException {
			super.close();
		}
	}
	
	class FilePartInputStream extends InputStream{

		private FilePart filePart;
		private File previousRAFFile;
		private InputStream partInputStream;
		private int readBytes = 0;
		
		public void init(FilePart filePart) throws IOException{
			this.filePart = filePart;
			if (this.filePart.subFile instanceof EmptySubFile){//empty data part
				if (this.partInputStream!=null){
					try{//if this part was initialized, cleanup
						this.partInputStream.close();
					}catch(Throwable t){}
				}
				this.partInputStream = null;
			}else{
				// An open buffered stream on the same file is reused by seeking, which avoids
				// reopening the file for consecutive parts.
				boolean reopen = (partInputStream==null 
									|| !(partInputStream instanceof ClearableBufferedInputStream)
									|| previousRAFFile==null 
									|| !previousRAFFile.equals(filePart.subFile.file));
				
				if (reopen){
					if (partInputStream!=null){
						try{
							//clean previous stream
							this.partInputStream.close();
						}catch(Throwable t){}
					}
					this.previousRAFFile = this.filePart.subFile.file;

					//open and skip the necessary bytes
					this.partInputStream = getInputStreamFor(previousRAFFile, this.filePart.partIndex);
				}else{// reseek existing file

					ClearableBufferedInputStream bufferedStream = (ClearableBufferedInputStream) partInputStream;
					RandomAccessFileInputStream rafis = (RandomAccessFileInputStream) bufferedStream.getInnerStream();
					rafis.seek(this.filePart.partIndex);
					bufferedStream.clearBuffer();

				}
			}
			this.readBytes = 0;
		}
		
		@Override
		public long skip(long bytes) throws IOException {
			if (partInputStream==null){//empty data part
				readBytes += bytes;
				return bytes;
			}
			ClearableBufferedInputStream bufferedStream = (ClearableBufferedInputStream) partInputStream;
			RandomAccessFileInputStream rafis = (RandomAccessFileInputStream) bufferedStream.getInnerStream();
			// The seek is relative to the part start plus bytes already read, and the buffer is
			// cleared so stale buffered data is not returned.
			rafis.seek(this.filePart.partIndex+this.readBytes+bytes);
			bufferedStream.clearBuffer();
			
			readBytes += bytes;
			return bytes;
		}

		//	End of the part = -1
		//  empty data part returns 0 bytes
		@Override
		public int read() throws IOException {
			// Empty parts yield zero bytes up to their length; any part ends after exactly length
			// bytes.
			if (this.filePart.length == this.readBytes){//reached the end of the part
				return -1;
			}else if (partInputStream==null){
				//empty data part
				readBytes++;
				return 0;
			}else{
				//stream not null, increment read bytes
				readBytes++;
				return partInputStream.read();
			}
		}
		
		@Override
		public void close() throws IOException {
			try{
				if (this.partInputStream!=null){
					this.partInputStream.close();
				}
			}catch(Throwable t){}
			super.close();
		}
		
	}
}
