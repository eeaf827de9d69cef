package com.dortanix;

import java.util.Arrays;
import java.util.List;

import valriza.ostools.RunCommandGetOutputJW;

/**
 * Checks a Windows executable's Authenticode signature through PowerShell and parses its three
 * output lines.
 */
public class AuthenticodeVerifier {

    public static void main(String[] args) {
        System.out.println(verifySignature(args[0]));
    }

    public static SignatureResult verifySignature(String exePath) {
        try {
            // Inside a single-quoted PowerShell string a quote is escaped by doubling it. For
            // example, "a'b" becomes 'a''b'.
            String psCommand = "$sig = Get-AuthenticodeSignature '" +
                    exePath.replace("'", "''") +
                    "'; Write-Output $sig.Status; Write-Output ([string]$sig.SignerCertificate.Subject); Write-Output $sig.StatusMessage; ";

            List<String> command = Arrays.asList("powershell.exe", "-Command", psCommand);

            String[] result = RunCommandGetOutputJW.runCommandGetOutput(command.toArray(new String[0]));

            // Splitting on "\r" leaves "\n" attached to the lines. The trim that follows removes
            // it, and empty lines are kept so that each value stays at its position.
            String[] lines = result[0].split("\r");

            // Debug - trim lines and print all
            lines = Arrays.stream(lines)
                    .map(String::trim)
                    .toArray(String[]::new);

            for (String line : lines) {
                System.out.println("[SignatureResult] " + line);
            }

            // If the output is empty, lines[0] is empty and a failed result is returned below.
            // A "Valid" status with fewer than three lines throws, and the catch block returns a
            // failed result.
            if ("Valid".equalsIgnoreCase(lines[0])) {
                return new SignatureResult(true, lines[1], lines[2]);
            }
            if(lines.length <= 1) {
                return new SignatureResult(false, null, null);
            }
            if(lines.length == 2) {
                return new SignatureResult(false, lines[1], null);
            }
            return new SignatureResult(false, lines[1], lines[2]);

        } catch (Exception e) {
            e.printStackTrace();
            return new SignatureResult(false, null, "Exception: " + e.getMessage());
        }
    }


}
