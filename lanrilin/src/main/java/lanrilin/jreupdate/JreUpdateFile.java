package lanrilin.jreupdate;

/**
 * Plain data holder; the public fields stay null until assigned.
 */
public class JreUpdateFile
{
    public String jre_version;
    public String server_path; //Where to get files
    public String[] files;
}
