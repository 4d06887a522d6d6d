/*
 * Connects the library's default remote helper to a StructureClient and service name, adding no
 * behavior.
 */
package com.galdalin.structure.cli.helpers;

import com.galdalin.structure.cli.StructureClient;

import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class RemoteHelper extends DefaultRemoteHelper {
    public RemoteHelper(StructureClient client, String service) {
        super(client, service);
    }
}
