/*
 * Staged builder for PappService: each stage's single method stores one value in the enclosing
 * PappServiceBuilder and returns the next stage, so the compiler enforces the order url,
 * nonceStore, accountStore, tmpFileFactory, messageHandler, couplingStore, apiKey. The final stage
 * allows an optional type and ends with registerNewAccount or withExistingAccount, which hand
 * every collected value to PappServiceImpl. Stages are non-static inner classes, so they all write
 * into the same outer builder instance, and pappType falls back to IMPFPAPP when type is never
 * called.
 */
package de.valvitec.papp.impl;

import de.valvitec.papp.api.PappMessageHandler;
import de.valvitec.papp.api.PappService;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.stores.AccountStore;
import de.valvitec.papp.api.stores.CouplingStore;
import de.valvitec.papp.api.stores.NonceStore;
import de.valvitec.papp.api.stores.TmpFileFactory;
import de.papp.model.common.PappType;
import de.papp.model.user.Role;

import java.net.URL;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PappServiceFactory {

    /**
     * Each call returns a fresh builder, so separate chains never share collected values.
     */
    @NotNull
    public static PappServiceBuilder builder() {
        return new PappServiceBuilder();
    }

    public static class PappServiceBuilder {

        private URL pappServerUrl;
        private NonceStore nonceStore;
        private AccountStore accountStore;
        private TmpFileFactory tmpFileFactory;
        private PappMessageHandler pappMessageHandler;
        private CouplingStore couplingStore;
        private String apiKey;
        /**
         * Default kept unless the final stage's type method replaces it.
         */
        private PappType pappType = PappType.IMPFPAPP;

        /**
         * Private so that builder() is the only entry point.
         */
        private PappServiceBuilder() { }

        @NotNull
        public PappServiceBuilder1 url(@NotNull URL pappServerUrl) {
            this.pappServerUrl = pappServerUrl;
            return new PappServiceBuilder1();
        }

        /**
         * Inner, non-static stage, so PappServiceBuilder.this refers to the builder that created
         * it.
         */
        public class PappServiceBuilder1 {

            /**
             * Private, so this stage can only be reached through url.
             */
            private PappServiceBuilder1() { }

            @NotNull
            public PappServiceBuilder3 nonceStore(@NotNull NonceStore nonceStore) {
                // Stored on the outer builder, where the terminal methods read it.
                PappServiceBuilder.this.nonceStore = nonceStore;
                return new PappServiceBuilder3();
            }

        }

        /**
         * Stage reached after nonceStore; exposes only accountStore.
         */
        public class PappServiceBuilder3 {

            private PappServiceBuilder3() { }

            @NotNull
            public PappServiceBuilder4 accountStore(@NotNull AccountStore accountStore) {
                PappServiceBuilder.this.accountStore = accountStore;
                return new PappServiceBuilder4();
            }

        }

        /**
         * Stage reached after accountStore; exposes only tmpFileFactory.
         */
        public class PappServiceBuilder4 {

            private PappServiceBuilder4() { }

            @NotNull
            public PappServiceBuilder5 tmpFileFactory(@NotNull TmpFileFactory tmpFileFactory) {
                PappServiceBuilder.this.tmpFileFactory = tmpFileFactory;
                return new PappServiceBuilder5();
            }

        }

        /**
         * Stage reached after tmpFileFactory; exposes only messageHandler.
         */
        public class PappServiceBuilder5 {

            private PappServiceBuilder5() { }

            @NotNull
            public PappServiceBuilder5a messageHandler(@NotNull PappMessageHandler messageHandler) {
                PappServiceBuilder.this.pappMessageHandler = messageHandler;
                return new PappServiceBuilder5a();
            }

        }

        /**
         * Stage reached after messageHandler; exposes only couplingStore.
         */
        public class PappServiceBuilder5a {

            private PappServiceBuilder5a() { }

            @NotNull
            public PappServiceBuilder5b couplingStore(@NotNull CouplingStore couplingStore) {
                PappServiceBuilder.this.couplingStore = couplingStore;
                return new PappServiceBuilder5b();
            }
        }

        /**
         * Last required stage; after apiKey every value the terminal methods need has been set.
         */
        public class PappServiceBuilder5b {

            private PappServiceBuilder5b() { }

            @NotNull
            public PappServiceBuilder6 apiKey(@NotNull String apiKey) {
                PappServiceBuilder.this.apiKey = apiKey;
                return new PappServiceBuilder6();
            }
        }

        /**
         * Final stage, where type may be set before one of the two terminal methods is called.
         */
        public class PappServiceBuilder6 {

            private PappServiceBuilder6() { }

            /**
             * Returns another final stage over the same outer builder, so type may be called
             * repeatedly and the last value wins.
             */
            @NotNull
            public PappServiceBuilder6 type(@NotNull PappType pappType) {
                PappServiceBuilder.this.pappType = pappType;
                return new PappServiceBuilder6();
            }

            /**
             * Registers a new PappAccount and returns the running {@link PappService} for it. After the Service
             * has finished its initialization, the account is saved in the {@link AccountStore}.
             *
             * Use this if you want to register a new PappAccount.
             */
            @NotNull
            public PappService registerNewAccount(@NotNull Set<Role> roles) {
                // Arguments follow serviceWithNewPappAccount's order, with couplingStore before
                // the message handler, which differs from the field order.
                return PappServiceImpl.serviceWithNewPappAccount(
                        PappServiceBuilder.this.pappServerUrl,
                        PappServiceBuilder.this.nonceStore,
                        PappServiceBuilder.this.accountStore,
                        PappServiceBuilder.this.tmpFileFactory,
                        PappServiceBuilder.this.couplingStore,
                        PappServiceBuilder.this.pappMessageHandler,
                        PappServiceBuilder.this.pappType,
                        PappServiceBuilder.this.apiKey,
                        roles);
            }

            /**
             * Returns the {@link PappService} for an already existing {@link PappAccount}. Changes to the
             * account are saved in the {@link AccountStore}.
             *
             * Use this if you have a {@link PappAccount} already registered in papp Cloud.
             */
            @NotNull
            public PappService withExistingAccount(@NotNull PappAccount account) {
                // Both terminal methods read the same outer fields, so one final stage can start
                // several services; PappServiceImpl rejects a second service for an account that
                // already has one running.
                return PappServiceImpl.serviceForExistingPappAccount(
                        PappServiceBuilder.this.pappServerUrl,
                        PappServiceBuilder.this.nonceStore,
                        PappServiceBuilder.this.accountStore,
                        PappServiceBuilder.this.tmpFileFactory,
                        PappServiceBuilder.this.couplingStore,
                        PappServiceBuilder.this.pappMessageHandler,
                        PappServiceBuilder.this.pappType,
                        PappServiceBuilder.this.apiKey,
                        account);
            }
        }
    }
}
