package bcutil;

/** Debug hook held by {@link BCUtil#DEBUG_IMAGE_DUMPER}; no dumper is set. */
public interface BCUtilImageDumper
{
}
