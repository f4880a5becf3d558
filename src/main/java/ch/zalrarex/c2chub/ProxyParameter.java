package ch.zalrarex.c2chub;

/**
 * Keys for the proxyParameters map. Only ProxyHost and ProxyPort are read by
 * ZalrarexHubConnection.
 */
public enum ProxyParameter
{
  ProxyHost,
  ProxyPort,
  ProxyUserName,
  ProxyPassword
}
