/*
 * Checks a macOS code signature by running codesign twice: once to validate the path, where
 * validity depends only on a zero exit code, and once to dump signing details, from which the
 * first "Authority=" line becomes the signer. Any exception gives a failed result that carries the
 * exception message.
 */
package com.dortanix;

import valriza.ostools.RunCommandGetOutputJW;

public class MacSignatureVerifier {

    public static void main(String[] args) {
        // The real command-line arguments are discarded and replaced with one fixed application
        // path.
        args = new String[] { "/Applications/Remote Access.app" };
        System.out.println(verifySignature(args[0]));
    }

    public static SignatureResult verifySignature(String filePath) {
        try {
            // Verify the signature
            RunCommandGetOutputJW.CommandResponse commandResponse = RunCommandGetOutputJW.runCommand(new String[]{"codesign", "-v", "-vv", filePath});
            boolean isValid = commandResponse.returnCode == 0;

            // Get the Authority information for signer info
            commandResponse = RunCommandGetOutputJW.runCommand(new String[]{"codesign", "-d", "-vvvv", filePath});
            String signerInfo = null;

            // Look through the complete output for the Authority information
            for (String line : commandResponse.stderr.split("\n")) {
                line = line.trim();
                if (line.startsWith("Authority=")) {
                    signerInfo = line.substring("Authority=".length());
                    break;
                }
            }

            // The signer can be filled in even when validation failed, because the two codesign
            // runs are judged separately.
            return new SignatureResult(isValid, signerInfo, isValid ? null : "Signature invalid or not present");

        } catch (Exception e) {
            return new SignatureResult(false, null, "Exception: " + e.getMessage());
        }
    }
}
