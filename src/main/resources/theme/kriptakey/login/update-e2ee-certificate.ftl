<#import "template.ftl" as layout>
<#import "password-commons.ftl" as passwordCommons>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('csr','username'); section>
    <#if section = "header">
        ${msg("kkUpdateCertificateTitle")}
    <#elseif section = "form">
        <form id="kc-e2ee-cert-update-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <p>${msg("kkRegisterCertificate")}</p>
            <img id="kc-qr-image" alt="QR code"/>
            <p id="kc-qr-status"></p>
            <#if messagesPerField.existsError('csr','username')>
                <span id="input-error-csr" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">${kcSanitize(messagesPerField.getFirstError('csr','username'))?no_esc}</span>
            </#if>
            <input type="hidden" id="username" name="username"/>
            <input type="hidden" id="encrypted-csr" name="encrypted-csr"/>
            <div class="${properties.kcFormGroupClass!}">
                <@passwordCommons.logoutOtherSessions/>
                <#if isAppInitiatedAction??>
                    <div id="kc-form-buttons" class="${properties.kcFormButtonsClass!}">
                        <button class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonLargeClass!}" type="submit" name="cancel-aia" value="true">${msg("doCancel")}</button>
                    </div>
                </#if>
            </div>
        </form>
        <script src="${url.resourcesPath}/js/e2ee.js"></script>
        <script>
            kkQRSession("${realm.name}", "generate/register-csr/${client.clientId}", "${wsport}", "kc-qr-image", "kc-qr-status", (request) => {
                document.getElementById("username").value = request.username;
                document.getElementById("encrypted-csr").value = JSON.stringify(request.sessionMetadata);
                document.getElementById("kc-e2ee-cert-update-form").submit();
            });
        </script>
    </#if>
</@layout.registrationLayout>
