package com.syrorio.sdesktop.server.controller.screenserver.pixelprocessors;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.ServerGrabSpec;
import com.syrorio.sdesktop.server.controller.grab.ChunkIterator;
import com.syrorio.sdesktop.server.controller.screenserver.ScreenChunkSenderInterface;
import com.syrorio.sdesktop.server.controller.settings.ScreenCache;
import com.syrorio.sdesktop.util.ScreenDataBatch;
import com.syrorio.shelp.util.ProcessCache;
import com.syrorio.utils.logicalarray.LogicalArray;
import com.syrorio.utils.logicalarray.NonNativeLogicalArray;

import it.unimi.dsi.fastutil.ints.Int2IntRBTreeMap;

import java.awt.Dimension;
import java.io.IOException;

import valriza.message.Message;

import utils.progtools.MemoryCache;

/**
 * Encodes each screen chunk into the reused chunkrgbs buffer and hands it to the chunk sender.
 * Buffers and colour tables are per worker, so one worker must not run two sendPixels calls at
 * once.
 */
public class PixelProcessWorker extends AbstractPixelProcessWorker {
	private MemoryCache<Long, Long> chunkCache;
	private final Object uniqueID_LOCK = new Object();
	/**
	 * Cache UIDs start at 1000 and rise by one per cache miss. They are shared between chunks
	 * under uniqueID_LOCK.
	 */
	private long uniqueID = 1000;
	private Int2IntRBTreeMap colorMap = new Int2IntRBTreeMap();
	/**
	 * Palette in first-seen order, with colorMap holding the reverse colour-to-index lookup. 128
	 * entries covers rleMax, which is clamped to at most 128.
	 */
	private int[] color = new int[128];
	/**
	 * Holds one modded colour per pixel, so a chunk may have at most 262144 pixels (512x512). A
	 * larger chunk throws ArrayIndexOutOfBoundsException, which is caught and printed.
	 */
	private int[] tempChunk = new int[262144];
	private int tempChunkCount = 0;
	private int colorsFound = 0;
	private byte[] chunkrgbs = new byte[0];
	private int chunkN = 0;

	
	public PixelProcessWorker(int ID, PixelProcessWorkers pixelProcessWorkers) {
		super (ID, pixelProcessWorkers);
	}

	@Override
	protected void sendPixels(ServerGrabSpec spec, NonNativeLogicalArray newChunk, Long newChunkHash, LogicalArray existingChunk, int abs_x, int abs_y, Dimension screenSize, ChunkIterator.ChunkRectangle chunk, PixelProcessJob job) throws IOException {	
		boolean sendAsPngs = job.sendAsPngs;
		boolean screenAsRGBBytes = job.screenAsRGBBytes;
		ScreenDataBatch batch = job.batch;
		ScreenChunkSenderInterface screenChunkSenderInterface = job.screenChunkSenderInterface;
		
		
		if (super.amSimulating())
			newChunk = getSimulatedScreenData(newChunk.getWidth(), newChunk.getHeight());

		// Stays null unless this is a cache miss on a cacheable chunk. Only then is the chunk sent
		// tagged with a UID.
		Long chunkUid = null; //important, this should be by-default NULL, otherwise you will get WAY too many messages sent!
		
		boolean shouldCache;
		CentralDebugging.timerStart("Cumulative Cache Checking");
		try {
			// Only raw (non-PNG, non-RGB-byte) chunks go through the chunk cache.
			if (!sendAsPngs && !screenAsRGBBytes && CentralDebugging.CACHE_ALL_CHUNKS && ScreenCache.INSTANCE.isEnabled()) {
				int cw = newChunk.getWidth();
				int ch = newChunk.getHeight();
				int chunkSize = spec.getChunkSize();
				boolean matchRatio = false; //correct chunk ratio of 1:1 or on screen borders can be cached
				// A chunk is cacheable only if it starts on the chunk grid and is either full size
				// or clipped by the right or bottom screen edge. Other partial chunks would never
				// hash the same again.
				if ( abs_x%chunkSize == 0 && abs_y%chunkSize == 0 ) {
					//full 1:1 chunk size
					if (cw == chunkSize && ch == chunkSize)  matchRatio = true;
					//only widths must match, top and bottom
					else if (cw == chunkSize && abs_y+ch == screenSize.height) matchRatio = true;
					//only heights must match, left and right
					else if (ch == chunkSize && abs_x+cw == screenSize.width) matchRatio = true;
				}
				
				shouldCache = matchRatio;
				if (shouldCache) {
					if (chunkCache == null) {
						long start = System.currentTimeMillis();
						// The cache is built lazily on the first cacheable chunk and is never
						// rebuilt afterwards.
						chunkCache = ProcessCache.getEquivalentCacheCustomerSide();
						System.out.println("[ScreenServer]("+ID+") Cache size is "+chunkCache.getMaxSizeInBytes()+" bytes (took "+(System.currentTimeMillis()-start)+" to init)");
					}
					
					Long UID = chunkCache.getFromCache(newChunkHash);
					if (UID == null) {
						synchronized (uniqueID_LOCK) {
							UID = uniqueID++;
							// After wrapping past the long range, 0 is skipped, so a UID is never
							// 0.
							if (UID == 0)  UID++; //dont let it be 0
						}
						
						//it's not in the cache, but maybe it should be?
						if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
							System.out.println("[ScreenServer]("+ID+") cache miss for chunk ("+abs_x+","+abs_y+")"+UID+" w="+newChunk.getWidth()+" h="+newChunk.getHeight());
						
						//therefore, we will need to send the entire block with UID so that the client knows what this chunk is then.
						chunkCache.addToCache(newChunkHash, UID, ProcessCache.getStoredChunkSize(newChunk));
						
 						chunkUid=UID; //use this to tell the screen chunk sender that the screen data should be sent with this key
					} else {
						//chunk is in cache, and UID points to the chunk reference on the client side
						Message m = new Message(196640);
						m.append(abs_x);
						m.append(abs_y);
						m.append(cw);
						m.append(ch);
						m.append(UID);
						try {
							batch.addCachedBlock(m);
						} catch (IOException e) {
							throw e;
						}
						if (CentralDebugging.DEBUG_SCR_CACHING_VERBOSE)
							System.out.println("[ScreenServer]("+ID+") cache hit for chunk ("+abs_x+","+abs_y+")"+UID);
						return; //do not send anything below 
					}
				} 
			}
		} finally {
			CentralDebugging.timerStop("Cumulative Cache Checking");
		}
		
		//now we send the chunk and data
		
		
		CentralDebugging.timerStart("Cumulative Screen Modding and Copying");
		try {
			boolean blackIsEmpty = spec.isBlackIsEmpty();
			boolean colour = spec.isColour();
			
			// PNG and RGB-byte output always need full colour with no black-is-empty masking.
			if (sendAsPngs || screenAsRGBBytes) {
				colour = true; //to enforce the colour saving [see below]
				blackIsEmpty = false;
			}
			
			//+1 for the colour count byte written by the colour RLE
			int reqSize = newChunk.getWidth()*newChunk.getHeight()*3;
			// Worst case is 3 bytes per pixel plus the colour-count byte. The paletted forms are
			// assumed never to exceed this.
			if (CentralDebugging.SCR_USE_COLOUR_RLE) {
				reqSize+=1;
			}
			chunkN = 0;
			if (chunkrgbs.length < reqSize) {
				chunkrgbs = new byte[reqSize];
			}
			
			byte[] byteModderRef = spec.getByteModder().ref;
			
			int rleMax = CentralDebugging.SCR_RLE_MAX;
			// The limit is clamped to [1,128] so the color array of 128 cannot be overrun.
			if (rleMax < 1)  rleMax = 1;
			if (rleMax > 128)  rleMax = 128;
			
			if (CentralDebugging.SCR_USE_COLOUR_RLE && colour && !sendAsPngs && !screenAsRGBBytes) {
				CentralDebugging.timerStart("Colour RLE");
				try {
					//here we count + contain the old pixels maximum of [N] different colours
		
					colorsFound = 0;
					colorMap.clear();
					
					int start = chunkN;
					// Count byte layout: 1 means one colour, 2..16 means bit-packed, 17..127 means
					// indexed RLE. A value above 127 leaves this byte 0 and keeps the plain RGB
					// bytes the pre-pass wrote after it.
					chunkrgbs[chunkN++] = 0; //the number of colours, range [1..127] (0 = unknown)
					tempChunkCount = 0;
					
					try {
						CentralDebugging.timerStart("Colour RLE PreProcessing");
						try {
							if (blackIsEmpty) 
								modChunkPixelsAndCountColoursBlackIsEmpty(newChunk, existingChunk, byteModderRef, rleMax);
							else
								modChunkPixelsAndCountColours(newChunk, byteModderRef, rleMax);
						} finally {
							CentralDebugging.timerStop("Colour RLE PreProcessing");
						}
						
						//positioning chunkN to the correct position
						if (colorsFound == 1) {
							CentralDebugging.timerStart("Colour RLE Proc. = 1 Color");
							try {
								//just this colour
								chunkN = start;
								// The pre-pass already wrote the first pixel's RGB at start+1,
								// which is the single colour. Skipping 3 bytes keeps exactly that
								// RGB.
								chunkrgbs[chunkN++] = (byte) colorsFound;//1 will indicate just-one-colour
								chunkN += 3;
							} finally {
								CentralDebugging.timerStop("Colour RLE Proc. = 1 Color");
							}
							//chunkN is now pointing after the colors "[numcolors] {RED}{GREEN}{BLUE}" area
						}
						else if (colorsFound <= 16) {
							//16 or less colours are packed using 1, 2 or 4 bits to represent each one
							CentralDebugging.timerStart("Colour RLE Proc. <= 16 Colours");
							try {
								chunkN = start;
								chunkrgbs[chunkN++] = (byte) colorsFound;
								for (int i=0;i<colorsFound;i++) {
									int n = color[i];
									chunkrgbs[chunkN++] = (byte) (n >>> 16);
									chunkrgbs[chunkN++] = (byte) (n >>> 8);
									chunkrgbs[chunkN++] = (byte) (n);
								}
								
								int bitsPerPixel; //fits into the byte
								int pixelsPerByte;
								// For example, 2 colours use 1 bit per pixel; 3–4 colours use 2
								// bits; 5–16 colours use 4 bits, so 2 pixels fit per byte.
								switch(colorsFound) {
									case 2: bitsPerPixel = 1; pixelsPerByte = 8; break;
									case 3:
									case 4: bitsPerPixel = 2; pixelsPerByte = 4; break;
									default:
										bitsPerPixel = 4; pixelsPerByte = 2; break;
								}
								
								//create first byte
								byte bb = 0;
								for (int x=0;x<tempChunkCount;x++) {
									int col = tempChunk[x];
									for (int i=0;i<colorsFound;i++) {
										if (color[i] == col) {
											//shift by however much the bit size is
											bb <<= bitsPerPixel;
											//| by index 
											bb |= i;
											break; //we don't have to search the rest of the colours, so done
										}
										//else this loop must find the color in the array!
									}
									
									//if last one, and not full
									if (x+1 == tempChunkCount) {
										// Pads the last byte so its pixels sit in the high bits.
										// For example, 5 pixels at 4 per byte leave 1 used, so
										// (4-1)%4=3 slots shift left by 6 bits.
										int pixelsLeft = (pixelsPerByte - ((x+1)%pixelsPerByte))%pixelsPerByte;
										bb <<= (pixelsLeft*bitsPerPixel);
										chunkrgbs[chunkN++] = bb;
									} else if ((x+1)%pixelsPerByte == 0) {
										chunkrgbs[chunkN++] = bb;
									}
									
								}
							} finally {
								CentralDebugging.timerStop("Colour RLE Proc. <= 16 Colours");
							}
						}
						else if (colorsFound <= 127) {
							CentralDebugging.timerStart("Colour RLE Proc. <= 127 Colours");
							try {
								chunkN = start;
								chunkrgbs[chunkN++] = (byte) colorsFound;
								for (int i=0;i<colorsFound;i++) {
									int n = color[i];
									chunkrgbs[chunkN++] = (byte) (n >>> 16);
									chunkrgbs[chunkN++] = (byte) (n >>> 8);
									chunkrgbs[chunkN++] = (byte) (n);
								}
								// Starts a run at the first pixel. A run of length n is stored as
								// the index with bit 7 set, then (n-1)/255 bytes of 0xFF, then
								// (n-1)%255. For example, n=300 gives idx|0x80, 0xFF, 0x2C.
								int rgb = tempChunk[0];
								int run = 0;
								for (int i=0;i<tempChunkCount;i++) {
									int nextRGB = tempChunk[i];
									if (nextRGB == rgb) {
										run++;
									} else {
						
										int idx = colorMap.get(rgb);
										if (run == 1) {
											chunkrgbs[chunkN++] = (byte) idx;
										} else {
											chunkrgbs[chunkN++] = (byte) (idx | 0x80);//bit 7 set
											//run length follows as 0xFF bytes plus a remainder byte
											run--;
											int tmp = run/255;
											run%=255;
											for (int ii=0;ii<tmp;ii++) 
												chunkrgbs[chunkN++] = (byte)(0xFF);
											chunkrgbs[chunkN++] = (byte)(run);
										}
										rgb = nextRGB;
										run = 1;
									}
								}
								
								//must handle the last one
								int idx = colorMap.get(rgb);
								if (run == 1) {
									chunkrgbs[chunkN++] = (byte) idx;
								} else {
									chunkrgbs[chunkN++] = (byte) (idx | 0x80);
									run--;
									int tmp = run/255;
									run%=255;
									for (int ii=0;ii<tmp;ii++) 
										chunkrgbs[chunkN++] = (byte)(0xFF);
									chunkrgbs[chunkN++] = (byte)(run);
								}
							} finally {
								CentralDebugging.timerStop("Colour RLE Proc. <= 127 Colours");
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						//the palette forms did not fit, so send plain RGB bytes with a count byte of 0
						chunkN = start;
						chunkrgbs[chunkN++] = 0;
						if (blackIsEmpty)
							modChunkPixelsColorBlackIsEmpty(newChunk, existingChunk, byteModderRef);
						else
							modChunkPixelsColor(newChunk, byteModderRef);
					}
					
				} finally {
					CentralDebugging.timerStop("Colour RLE");
				}
				
			} else {
				if (blackIsEmpty) {
					//if the pixel is precisely the same colour, then save as Black ("do not modify")
					//otherwise, set it to how it was sent along the wire
					CentralDebugging.timerStart("Cumulative Black is Empty Pixel Processing");
					
					try {
						int newCol; int oldCol; 
						for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
							int d_yoffset = newChunk.getYOffset(dy);
							try {
								for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
									//blackIsEmpty ==> bright pixels "glow up"
									//NONBLACKISEMPTY inverts the colours so objects are on the black background, nonblack transparent
									newCol = newChunk.source[d_yoffset+dx];
									//the amount to grab - could copy 4 bytes at a time but there are many edge conditions?
									oldCol = existingChunk.getXY(dx, dy);
									
									// In black-is-empty mode an unchanged pixel is sent as zero
									// bytes. The client reads zero as "keep previous".
									if ( oldCol == newCol) {
										if (colour) {
											chunkrgbs[chunkN++] = 0;
											chunkrgbs[chunkN++] = 0;
										}
										chunkrgbs[chunkN++] = 0;
									} else {
										//if a saveABGR then dont need to do these steps, can mod into bytes and just save in bytes
										if (colour) {
											chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>16)];
											chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>8)];
											chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol)];
										}
										else {
											//BlackAndWhite, average
											int r = 0xFF&(newCol>>>16); //todo use bitmaps
											int g = 0xFF&(newCol>>>8);  //todo use bitmaps
											int b = 0xFF&(newCol);      //todo use bitmaps 
											// The average of three 0..255 values stays within
											// 0..255.
											int total = (r+g+b)/3; //achtung - bounds
											chunkrgbs[chunkN++] = byteModderRef[0xFF&(total)];
										}
									}
								}
							}catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					} finally {
						CentralDebugging.timerStop("Cumulative Black is Empty Pixel Processing");
					}
				} else {
					CentralDebugging.timerStart("Cumulative Mod Only Pixel Processing");
					try {
						try {
							//save the mod'd colours only (no black is empty)
							if (colour) {
								modChunkPixelsColor(newChunk, byteModderRef);
							}
							else {
								modChunkPixelsBlackAndWhite(newChunk, byteModderRef);
							}
						}catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} finally {
						CentralDebugging.timerStop("Cumulative Mod Only Pixel Processing");
					}
				}//black is empty or not
			}
		} finally {
			CentralDebugging.timerStop("Cumulative Screen Modding and Copying");
		}
		
		//...and now we actually send the chunk
		screenChunkSenderInterface.sendScreenChunk(spec, abs_x, abs_y, newChunk, chunkrgbs, chunkN, chunkUid);
	}

	
	
	private void modChunkPixelsColor(NonNativeLogicalArray newChunk, byte[] byteModderRef) {
		int newCol; 
		for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
			int d_yoffset = newChunk.getYOffset(dy);
			for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
				newCol = newChunk.source[d_yoffset+dx];
				chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>16)];
				chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol>>>8)];
				chunkrgbs[chunkN++] = byteModderRef[0xFF&(newCol)];
			}
		}
	} 
	
	private void modChunkPixelsColorBlackIsEmpty(NonNativeLogicalArray newChunk, LogicalArray existingChunk, byte[] byteModderRef) {
		int newCol; 
		for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
			int d_yoffset = newChunk.getYOffset(dy);
			for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
				newCol = newChunk.source[d_yoffset+dx];
				boolean same = existingChunk.getXY(dx, dy) == newCol;
				chunkrgbs[chunkN++] = same ? 0 : byteModderRef[0xFF&(newCol>>>16)];
				chunkrgbs[chunkN++] = same ? 0 : byteModderRef[0xFF&(newCol>>>8)];
				chunkrgbs[chunkN++] = same ? 0 : byteModderRef[0xFF&(newCol)];
			}
		}
	}
	
	private void modChunkPixelsBlackAndWhite(NonNativeLogicalArray newChunk, byte[] byteModderRef) {
		int newCol; 
		for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
			int d_yoffset = newChunk.getYOffset(dy);
			for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
				newCol = newChunk.source[d_yoffset+dx];
				//BlackAndWhite, average
				int r = 0xFF&(newCol>>>16); //todo use bitmaps
				int g = 0xFF&(newCol>>>8);  //todo use bitmaps
				int b = 0xFF&(newCol);      //todo use bitmaps 
				int total = (r+g+b)/3; //achtung - bounds
				chunkrgbs[chunkN++] = byteModderRef[0xFF&(total)];
			}
		}
	}
	
	/**
	 * Writes the modded RGB like the plain path, recording each pixel's colour for the RLE pass
	 * and building the palette. Unchanged pixels count as colour 0.
	 */
	private void modChunkPixelsAndCountColoursBlackIsEmpty(NonNativeLogicalArray newChunk, LogicalArray existingChunk, byte[] byteModderRef, int rleMax) {
		int newCol;
		int oldCol;
		for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
			int d_yoffset = newChunk.getYOffset(dy);
			for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
				//blackIsEmpty ==> bright pixels "glow up"
				//NONBLACKISEMPTY inverts the colours so objects are on the black background, nonblack transparent
				newCol = newChunk.source[d_yoffset+dx];
				//the amount to grab - could copy 4 bytes at a time but there are many edge conditions?
				oldCol = existingChunk.getXY(dx, dy);
				
				int colorModded;
				
				if ( oldCol == newCol) {
					chunkrgbs[chunkN++] = 0;
					chunkrgbs[chunkN++] = 0;
					chunkrgbs[chunkN++] = 0;
					colorModded = 0;
				} else {
					//if a saveABGR then dont need to do these steps, can mod into bytes and just save in bytes
					final byte b1 = byteModderRef[0xFF&(newCol>>>16)];
					final byte b2 = byteModderRef[0xFF&(newCol>>>8)];
					final byte b3 = byteModderRef[0xFF&(newCol)];
					
					chunkrgbs[chunkN++] = b1;
					chunkrgbs[chunkN++] = b2;
					chunkrgbs[chunkN++] = b3;
					
					colorModded = 0;
					colorModded = (colorModded<<8) | 0xFF&b1;
					colorModded = (colorModded<<8) | 0xFF&b2;
					colorModded = (colorModded<<8) | 0xFF&b3;
				}
				
				tempChunk[tempChunkCount++] = colorModded;
				
				if (colorsFound < rleMax) {
					//new colour, so record it
					if (!colorMap.containsKey(colorModded)) {
						color[colorsFound] = colorModded;
						colorMap.put(colorModded, colorsFound++);
					}
				} else {
					// Once the limit is reached, 129 marks "too many" and disables every palette
					// encoding. The palette stops growing, but tempChunk is still filled.
					colorsFound=129;//too many colrs to get rle
				}
			}
		}
	}
	
	/**
	 * Same as the black-is-empty variant, but every pixel is modded and none is zeroed.
	 */
	private void modChunkPixelsAndCountColours(NonNativeLogicalArray newChunk, byte[] byteModderRef, int rleMax) {
		int newCol;
		byte b1,b2,b3;
		for (int dy = 0; dy < newChunk.getHeight() ; dy++) {
			int d_yoffset = newChunk.getYOffset(dy);
			for (int dx = 0; dx < newChunk.getWidth() ; dx++) {
				newCol = newChunk.source[d_yoffset+dx];
			
					//if a saveABGR then dont need to do these steps, can mod into bytes and just save in bytes
					b1 = byteModderRef[0xFF&(newCol>>>16)];
					b2 = byteModderRef[0xFF&(newCol>>>8)];
					b3 = byteModderRef[0xFF&(newCol)];
					chunkrgbs[chunkN++] = b1;
					chunkrgbs[chunkN++] = b2;
					chunkrgbs[chunkN++] = b3;
					
					int colorModded = 0;
					colorModded = (colorModded<<8) | 0xFF&b1;
					colorModded = (colorModded<<8) | 0xFF&b2;
					colorModded = (colorModded<<8) | 0xFF&b3;
					
					tempChunk[tempChunkCount++] = colorModded;
					
					if (colorsFound < rleMax) {
						if (!colorMap.containsKey(colorModded)) {
							//new color
							color[colorsFound] = colorModded;
							colorMap.put(colorModded, colorsFound++);
						}
					} else {
						colorsFound=129;//too many colrs to get rle
					}
			}
		}
	}

	@Override
	public void clearCache() {
		//the cache is only created once the first cacheable chunk arrives
		if (chunkCache != null)
			chunkCache.clear();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Drops the per-worker buffers. A later sendPixels would then fail with
		// NullPointerException.
		tempChunk = null;
		colorMap = null;
		color = null;
	}
}
