package welroren.secsignerext;

import java.io.File;

/**
 * Tells whether the alternative configuration B is selected by a
 * marker file in the home directory.
 *
 */
public class ConfigBSelector

    extends AbstractSignerApplet

    implements SignerService, SignerProvider, SignerFeatureMarker
{

    public static boolean isUseConfigB() {
            
        // Only the presence of the marker file counts; its content is never read, so an empty file
        // selects configuration B.
        return new File(
                getHomeDirectory(),
                "SecSignerUseConfigB")
               .exists();
    }

}
