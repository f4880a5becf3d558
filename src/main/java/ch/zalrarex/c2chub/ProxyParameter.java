package ch.zalrarex.c2chub;

/**
 * Keys for the proxyParameters map of ZalrarexHubConnection. With ProxyUserName and
 * ProxyPassword the connection authenticates at the proxy with NTLM.
 */
public enum ProxyParameter
{
  ProxyHost,
  ProxyPort,
  ProxyUserName,
  ProxyPassword
}
