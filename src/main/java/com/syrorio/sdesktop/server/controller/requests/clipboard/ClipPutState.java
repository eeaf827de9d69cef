/*
 * Clipboard state message with no fields beyond the inherited ones.
 */
package com.syrorio.sdesktop.server.controller.requests.clipboard;

import com.syrorio.utils.clipboard.SHClipboardUtil;

public class ClipPutState extends SHClipboardUtil.SHClipboardState
{
    
}
