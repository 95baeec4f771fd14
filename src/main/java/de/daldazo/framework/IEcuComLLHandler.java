package de.daldazo.framework;

import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.ILogicalLinkRemover;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages logical links by name. The open and create methods are annotated never to return null
 * and report failure through EcuComException, while findLogicalLinkByName signals absence with an
 * empty Option.
 */
public interface IEcuComLLHandler
{

    /**
     * This method creates a logical link object that can be used to send messages to the server.
     * The create method of the server is only called for links which are marked as static in the
     * TF2,
     * optional links are otherwise only registered. It is also checked whether the link is also
     * defined as valid variant in the variant information. If the link name was not found as a valid
     * link,
     * an {@linkplain de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException}
     * is thrown.
     *
     * @param linkName the name of the link which should be registered
     * @return the registered logical link
     * @throws EcuComException
     */
    // ---------------------------------------------------------------------------
    @Nonnull
    public IManagedLogicalLink openLogicalLink(@Nonnull String linkName) throws EcuComException;


    /**
     * This method creates a logical link object that can be used to send messages to the server.
     * The create method of the server is only called for links which are marked as static in the
     * TF2,
     * optional links are otherwise only registered. It is also checked whether the link is also
     * defined as valid variant in the variant information. If the link name was not found as a valid
     * link,
     * an {@linkplain de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException} is
     * thrown.
     *
     * @param linkName the name of the link which should be registered
     * @return the registered logical link
     * @throws EcuComException
     */
    // ---------------------------------------------------------------------------
    @Nonnull
    public IManagedLogicalLink openLogicalLinkWithVariantSelection(@Nonnull String linkName)
            throws EcuComException;


    /**
     * This method creates a logical link object that can be used to send messages to the server. The
     * create method of the server is only called for links which are marked as static in the TF2,
     * optional links are otherwise only registered. After opening the link, the given protocol
     * rules are applied.
     */
    @Nonnull
    public IManagedLogicalLink openLogicalLinkWithVariantSelection(@Nonnull String linkName,
            List<IProtocolRule> protocolRules,
            boolean isVariantCheckNeeded) throws EcuComException;


    /**
     * This method returns an existing link. The method does not create a new
     * one if the given name could not be found and returns an empty {@link Option} instead.
     *
     * @param linkName name of the link to be returned
     * @return the corresponding link or an empty option
     * @throws EcuComException
     */
    // ---------------------------------------------------------------------------
    @Nonnull
    public Option<IManagedLogicalLink> findLogicalLinkByName(@Nonnull String linkName)
            throws EcuComException;


    /**
     * This method sends a request to the server to clean up all resources allocated by the given
     * link.
     * The link is deregistered and added to a list of links to finally remove. This will only be done
     * if garbage collection is active.
     *
     * @param link the link which should be removed
     * @throws EcuComException
     */
    public void removeLogicalLink(@Nonnull IManagedLogicalLink link) throws EcuComException;

    /**
     * This method sends a request to the server to clean up all resources allocated by the given
     * link.
     * The link is deregistered and added to a list of links to finally remove. This will only be done
     * if garbage collection is active.
     *
     * @param link the link which should be removed
     * @throws EcuComException
     */
    public void removeLogicalLink(@Nonnull IAbstractEcuComDiagLogicalLink link)
            throws EcuComException;


    /**
     * This method creates a logical link object that can be used to send messages to the server.
     * The create method of the server is only called for links which are marked as static in the
     * TF2,
     * optional links are otherwise only registered. It is also checked whether the link is also
     * defined as valid variant in the variant information. If the link name was not found as a valid
     * link including the ECU name,
     * an {@linkplain de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException}
     * is thrown.
     *
     * @param resolutionEcuName the name of the ECU which should provide the link resolution
     * @param protocolOrder     protocols to try in this order, null for the default order
     * @return the registered logical link
     * @throws EcuComException
     */
    // ---------------------------------------------------------------------------
    @Nonnull
    public IManagedLogicalLink openLogicalLinkByECUNameWithVariantSelection(
            @Nonnull String resolutionEcuName, @Nullable String[] protocolOrder,
            List<IProtocolRule> protocolRules, boolean isVariantCheckNeeded)
            throws EcuComException;

    /**
     * Returns a non-null link or throws EcuComException.
     */
    @Nonnull
    public IManagedLogicalLink createLogicalLinkByName(@Nonnull String name) throws EcuComException;

    /**
     * Builds a remover for the given link; unlike removeLogicalLink it declares no checked
     * exception.
     */
    @Nonnull
    public ILogicalLinkRemover createLinkRemover(@Nonnull IAbstractEcuComDiagLogicalLink link);

}
