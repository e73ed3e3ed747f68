package com.valsaro.simlock;

/**
 * Operations on the SIM lock; each unlock method takes a token string and throws SimLockException
 * on failure.
 */
public interface SimLockInterface
{
    /*
     * registerKey
     * @param activationCode is an activation code
     * @throws: SimLockException on failure
     */
    public void registerKey(String activationCode) throws SimLockException;

    /*
     * permanentUnlock
     * @param permUnlockToken is a permanent unlocking token
     * @throws: SimLockException on failure
     */
    public void permanentUnlock(String permUnlockToken) throws SimLockException;

    /*
     * temporaryUnlock
     * @param tempUnlockToken is a temporary unlocking token
     * @throws: SimLockException on failure
     */
    public long temporaryUnlock(String tempUnlockToken) throws SimLockException;

    /*
     * partialUnlock
     * @param partialUnlockToken is a partial unlocking token
     * @throws: SimLockException on failure
     */
    public void partialUnlock(String partialUnlockToken) throws SimLockException;

    /**
     * Takes no token and declares no checked exception.
     */
    public void resetSLB();

    /*
     * getServerMessage
     * @returns the server message
     */
    public String getServerMessage();
}
