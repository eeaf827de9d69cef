/*
 * Marker subtype of ChunkFilter that adds no methods; PriorityFilter implements it.
 */
package utils.stream.streamenc;

public interface UnpairedChunkFilter extends ChunkFilter {

}
