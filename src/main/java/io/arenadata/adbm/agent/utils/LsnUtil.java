package io.arenadata.adbm.agent.utils;

import java.math.BigInteger;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LsnUtil {

    /**
     * "X/Y" in hex, as PostgreSQL prints a WAL location, to the number X * 2^32 + Y.
     */
    public static BigInteger lsnToBigInt(String lsn) {
        String[] parts = lsn.trim().split("/");
        return new BigInteger(parts[0], 16).shiftLeft(32).add(new BigInteger(parts[1], 16));
    }
}
