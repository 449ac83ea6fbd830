/*
 * Plain stand-in for the Branch SDK's error type (see Branch.java): it carries the message of what failed.
 */
package io.branch.referral;

/**
 * Unlike the SDK's BranchError, this one has no getMessage() or error code.
 */
public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
