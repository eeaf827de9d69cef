package com.syrorio.nodelink;

import java.io.IOException;

/**
 * An IOException subtype, so callers catching IOException also receive it.
 */
public class DuplicateNlException extends IOException
{
    public DuplicateNlException(String string)
    {
        super(string);
    }
}
